/*
 * Handles pod federation admin requests. Each method checks the caller's privilege and the
 * federation state through FederationUtil. Long-running changes (eject, initialize, join,
 * uninitialize, unjoin) are handed to the shared PodFederationOperationController, and federation
 * attributes are read from or written to the global common config store. Six of the public methods
 * pick a success or failure event in a finally block, so an event is sent whether the call returns
 * or throws. update calls get for the current info before merging changes, and get calls getData
 * only when the federation is enabled and viewable. uninitialize, unjoin and rotateKeypair also
 * list pods and reject on-premise sessions against a cloud-managed local pod.
 */
package com.vmware.vdi.vlsi.server.federation;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.commonutils.ProfilingLog;
import com.vmware.vdi.crypto.DestroyableString;
import com.vmware.vdi.crypto.SecurityManagerUtil;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.IntegerToStringTransform;
import com.vmware.vdi.dal.transform.MapEntryTransform;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.linkedmode.CPAKeyPairRotationManager;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SiteId;
import com.vmware.vdi.vlsi.binding.vdi.fault.ViewRuntimeFault;
import com.vmware.vdi.vlsi.binding.vdi.federation.Pod;
import com.vmware.vdi.vlsi.binding.vdi.federation.PodFederation;
import com.vmware.vdi.vlsi.binding.vdi.federation.Site;
import com.vmware.vdi.vlsi.binding.vdi.task.Task;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.CommonUtils;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ProfileUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.federation.PodFederationUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides methods for managing the pod federation
 *
 */
public class PodFederationManager {
   private static Logger log = Logger.getLogger(PodFederationManager.class);
   private static Logger profileLog = ProfilingLog.getLogger(PodFederationManager.class);
   /**
    * Stateless helper shared by all instances; update uses it to merge a change map into a
    * PodFederationInfo and copy the result into a DAL partial object.
    */
   private static final PodFederationUtil.PodFederationInfoUtil podFedInfoUtil = new PodFederationUtil.PodFederationInfoUtil();

   /**
    * LDAP map attribute pae-CPARekeyParams; the rekey and retain definitions below each read and
    * write one keyed entry inside this single map.
    */
   private static final AttrDefn<Map<String, String>> ATTR_CPA_REKEY_PARAMS = new AttrDefn("$rekeyParams", "pae-CPARekeyParams",
         LDAPAttrTransform.MAP, null, new LDAPAttrDefn.LDAPAttrProperty[0]);

   /**
    * String value kept under key "rekey" of the rekey parameter map.
    */
   private static final AttrDefn<String> ATTR_CPA_REKEY_STORED = new AttrDefn("$rekey", new MapEntryTransform(PodFederationManager.ATTR_CPA_REKEY_PARAMS, "rekey"));

   /**
    * Integer view of the stored "rekey" string, so rotateKeypair can set an int that ends up as a
    * map entry string.
    */
   private static final AttrDefn<Integer> ATTR_CPA_REKEY = new AttrDefn("$rekeyInt", new IntegerToStringTransform(PodFederationManager.ATTR_CPA_REKEY_STORED,  0));

   private static final AttrDefn<String> ATTR_CPA_RETAIN_LATEST_KEYPAIR_STORED = new AttrDefn("$retainLatestKeyPair", new MapEntryTransform(PodFederationManager.ATTR_CPA_REKEY_PARAMS, "retainLatestKeyPair"));

   /**
    * Integer view of the "retainLatestKeyPair" map entry; built the same way as the rekey
    * definition but with 2 as the transform argument.
    */
   public static final AttrDefn<Integer> ATTR_CPA_RETAIN_LATEST_KEYPAIR = new AttrDefn("$retainLatestKeyPairInt", new IntegerToStringTransform(PodFederationManager.ATTR_CPA_RETAIN_LATEST_KEYPAIR_STORED, 2));

   private final com.vmware.vdi.crypto.SecurityManager securityManager = com.vmware.vdi.crypto.SecurityManager.manager();
   private final ViewAPIContext ctx;
   /**
    * Bound to this request's DAL context; get and update look up the federation entry in it by
    * federation id.
    */
   private final DALObjectStore globalCommonConfigStore;
   private ViewAPIEventLogger eventLogger;
   /**
    * One process-wide controller shared by every manager instance; each federation task this class
    * starts goes through it.
    */
   private static final PodFederationOperationController operationController;

   static {
      operationController = PodFederationOperationController.getInstance();
   }

   /**
    * PodFederationManager constructor
    *
    * @param ctx
    */
   public PodFederationManager(ViewAPIContext ctx) {
      this.ctx = ctx;
      // The store is created once per manager, and the server creates one manager per request, so
      // no store crosses requests.
      this.globalCommonConfigStore = FederationUtil.GLOBAL_COMMON_CONFIG_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      eventLogger = new ViewAPIEventLogger();
   }

   /**
    * Ejects the remote pod from the local pod federation network
    * 
    * @param podId
    *           The pod id of the pod to eject
    */
   public void eject(PodId podId) {
      //Setup profiling
      ProfilingLog.Message ejectProfilingMssg = ProfilingLog.beginMessage(ProfileUtil.getOperationName(ctx),
             ProfileUtil.getObjectType(ctx, ProfileUtil.ObjectSubType.ID), podId.getId());

      // Stays false unless the controller call returns, so permission, state and lookup faults
      // thrown above also produce the failure event.
      boolean success = false;
      // Stays null if the pod lookup throws, and the failure event then carries a null pod name.
      String podName = null;
      try {
         FederationUtil.enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_MANAGE);
         FederationUtil.enforcePodFederationInitialized();

         PodManager podManager = new PodManager(ctx);
         Pod.PodInfo podInfo = podManager.get(podId);
         podName = podInfo.getDisplayName();
         // Only remote pods can be ejected; the request is rejected before any controller work
         // starts.
         if (podInfo.localPod == true) {
            throw FaultUtil.createInvalidRequest("eject cannot be performed against the local pod: %s", new Object[] { podName });
         }

         try {
            operationController.eject(ctx, podId, podName);
            success = true;
         } catch (Exception e) {
            // Only controller errors are wrapped as an unexpected fault; faults from the checks
            // above propagate unchanged.
            throw FaultUtil.createUnexpectedFault(e, "Failed to eject from Pod Federation");
         }
      } finally {
         EventType eventType = success ? EventType.VLSI_POD_FEDERATION_EJECT_SUCCESS :
                                       EventType.VLSI_POD_FEDERATION_EJECT_FAILURE;
         Event event = eventLogger.create(eventType, ctx);
         event.put(EventAttribute.PROP_POD_NAME, podName);
         eventLogger.send(event);

         // Profiling is closed after the event is sent, so its timing includes event logging.
         ejectProfilingMssg.finishAndLog(profileLog);
      }
   }

   /**
    * Get pod federation status for the local pod
    * 
    * @return PodFederationInfo
    */
   public PodFederation.PodFederationInfo get() {
      // setup profiling
      ProfilingLog.Message getProfilingMssg = ProfilingLog.beginMessage(ProfileUtil.getOperationName(ctx),
            ProfileUtil.getObjectType(ctx, ProfileUtil.ObjectSubType.ID), "unknown");
      try {
         // Read first because both the federation data branch and the local status depend on it.
         String summarizedStatus = FederationUtil.getSummarizedLMVStatusForLocalBrokerAndPod();
         String federationId = FederationUtil.getPodFederationId();
         // Until this point the profiling message names the object "unknown".
         getProfilingMssg.setObjectName(federationId); // set object name in profiling message

         // Populate PodFederationInfo response
         PodFederation.PodFederationInfo podFederationInfo = new PodFederation.PodFederationInfo();
         /*
          *  If the federation id is NULL, global data (PodFederationData) will be NULL since there is no
          *  LDAP global entry to retrieve the data from.
          */
         if (federationId != null &&
               FederationUtil.checkPermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_VIEW) &&
               "ENABLED".equalsIgnoreCase(summarizedStatus)) {
            // Data is filled only when all three hold: a federation id exists, the caller has
            // federated LDAP view, and the status equals "ENABLED" ignoring case; otherwise the
            // response has no data.
            podFederationInfo.setData(getData(federationId));
         }

         // Local status and its summarized value are always returned; only the per-server list
         // below needs a privilege.
         PodFederation.LocalPodStatus localPodStatus = new PodFederation.LocalPodStatus();
         podFederationInfo.setLocalPodStatus(localPodStatus);
         localPodStatus.setStatus(summarizedStatus);

         /*
          *  if (global config view permission is present  OR
          *      federated ldap view permission is present)
          *  then retrieve status of local CS
          */
         if (PermissionUtil.checkPrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW)
               || FederationUtil.checkPermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_VIEW)) {
            // Either global config view or federated LDAP view is enough to see the connection
            // server statuses.
            Collection<PodFederation.LocalConnectionServerStatus> csStatuses = FederationUtil.getLocalPodCSStatuses();
            localPodStatus.setLocalConnectionServerStatuses(
                  csStatuses.toArray(new PodFederation.LocalConnectionServerStatus[csStatuses.size()]));
         }
         return podFederationInfo;
      } finally {
         getProfilingMssg.finishAndLog(profileLog);
      }
   }

   /**
    * Triggers PODFederation initialize operation
    * 
    * @return Task.TaskInfo
    */
   public Task.TaskInfo initialize() {
      boolean success = false;
      Task.TaskInfo taskInfo = null;

      try {
         FederationUtil.enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_MANAGE);
         // Checks run in order: privilege, then no running federation operation, then an
         // uninitialized and synced state; the first failure throws.
         FederationUtil.enforceNoActivePodFederationOperation();
         FederationUtil.enforcePodFederationUninitializedAndSynced();

         try {
            taskInfo = operationController.initialize(ctx);
            success = true;
         } catch (Exception e) {
            throw FaultUtil.createUnexpectedFault(e, "Failed to initialize the Pod Federation");
         }
      } finally {
         // TASK_TRIGGERED only records that the task was started; the task's own outcome is
         // reported through the returned TaskInfo.
         EventType eventType = success ? EventType.VLSI_POD_FEDERATION_TASK_TRIGGERED :
                                       EventType.VLSI_POD_FEDERATION_OP_FAILURE;
         Event event = eventLogger.create(eventType, ctx);
         event.put(EventAttribute.PROP_VIEW_API_SERVICE_NAME, ctx.getServiceName());
         event.put(EventAttribute.PROP_VIEW_API_METHOD, ctx.getMethodName());
         eventLogger.send(event);
      }
      return taskInfo;
   }

   /**
    * Triggers PODFederation join operation
    * 
    * @param remotePodAddress
    *           IP address or FQDN of pod to join
    * @param userName
    *           domain username used to authenticate with remote pod
    * @param password
    *           password used to authenticate with remote pod
    * @return Task.TaskInfo
    */
   public Task.TaskInfo join(String remotePodAddress, String userName, SecureString password) {
      boolean success = false;
      Task.TaskInfo taskInfo = null;
      // Declared outside the try so the finally block can build and send it on both paths.
      Event event = null;
      try {
         FederationUtil.enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_MANAGE);
         FederationUtil.enforceNoActivePodFederationOperation();
         FederationUtil.enforcePodFederationUninitializedAndSynced();

         // if user password can not be secured, Exceptions is thrown.
         try (DestroyableString encryptedPassword = CommonUtils.unpackSensitiveData(
               Util.secureStringAsBytes(password), SecurityManagerUtil.SSO_SPEC)) {
            // Only the cipher string of the unpacked password reaches the controller;
            // try-with-resources closes the DestroyableString after the call returns or throws.
            taskInfo = operationController.join(ctx, remotePodAddress, userName, encryptedPassword.getCipherString());
         } catch (Exception e) {
            // Also catches failures while unpacking the password, so those surface as the same
            // unexpected fault.
            throw FaultUtil.createUnexpectedFault(e, "Failed to join the Pod Federation");
         }
         // Set after the resource block, so it is true only when the controller returned and the
         // password object was closed.
         success = true;
      } finally {
         EventType eventType = success ? EventType.VLSI_POD_FEDERATION_TASK_TRIGGERED :
                                       EventType.VLSI_POD_FEDERATION_JOIN_FAILURE;
         event = eventLogger.create(eventType, ctx);
         if (success) {
            event.put(EventAttribute.PROP_VIEW_API_SERVICE_NAME, ctx.getServiceName());
            event.put(EventAttribute.PROP_VIEW_API_METHOD, ctx.getMethodName());
         } else {
            // The failure event names the remote endpoint, while the success event records the API
            // service and method instead.
            event.put(EventAttribute.PROP_REMOTE_POD_ENDPOINT_NAME, remotePodAddress);
         }
         eventLogger.send(event);
      }
      return taskInfo;
   }

   /**
    * Triggers PodFederation uninitialize operation
    * 
    * @return Task.TaskInfo
    */
   public Task.TaskInfo uninitialize() {
      //Setup profiling
      ProfilingLog.Message uninitProfilingMssg = ProfilingLog.beginMessage(ProfileUtil.getOperationName(ctx),
            ProfileUtil.getObjectType(ctx, ProfileUtil.ObjectSubType.ID), "unknown");

      Task.TaskInfo taskInfo = null;
      boolean success = false;
      try {
         // Enforce permission
         FederationUtil.enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_MANAGE);
         // Ensure requested PodFederation is initialized
         FederationUtil.enforceNoActivePodFederationOperation();
         // Unlike join and initialize, this requires the federation to already be initialized and
         // all brokers synced.
         FederationUtil.enforcePodFederationInitializedAndSynced();
         // set object name in profiling data
         uninitProfilingMssg.setObjectName(FederationUtil.getPodFederationId());

         // Ensure that the number of pods in the broker is <= 1
         PodManager podManager = new PodManager(ctx);
         Pod.PodInfo[] pods = podManager.list();
         // More than one pod blocks uninitialize; a null or single-entry list passes on to the
         // cloud check.
         if (pods != null && pods.length > 1) {
            throw FaultUtil.createInvalidRequest("Pod Federation cannot be uninitialized. There is more than 1 pod in the Pod Federation.");
         }

         // Runs after the pod count check, so a multi-pod federation is rejected for its count
         // before cloud ownership is examined.
         enforceCloudManagedPrivileges(pods);

         // Trigger PodFederation uninitialize
         try {
            taskInfo = operationController.uninitialize(ctx);
            success = true;
         } catch (Exception e) {
            throw FaultUtil.createUnexpectedFault(e, "Failed to uninitialize the Pod Federation.");
         }
      } finally {
         EventType eventType = success ? EventType.VLSI_POD_FEDERATION_TASK_TRIGGERED :
                                       EventType.VLSI_POD_FEDERATION_OP_FAILURE;
         Event event = eventLogger.create(eventType, ctx);
         event.put(EventAttribute.PROP_VIEW_API_SERVICE_NAME, ctx.getServiceName());
         event.put(EventAttribute.PROP_VIEW_API_METHOD, ctx.getMethodName());
         eventLogger.send(event);

         uninitProfilingMssg.finishAndLog(profileLog);
      }
      return taskInfo;
   }

   /**
    * Triggers PodFederation unjoin operation
    * 
    * @return Task.TaskInfo
    */
   public Task.TaskInfo unjoin() {
      boolean success = false;
      Task.TaskInfo taskInfo = null;

      try {
         FederationUtil.enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_MANAGE);
         FederationUtil.enforceNoActivePodFederationOperation();
         // Ensure requested PodFederation is initialized AND all brokers synced
         FederationUtil.enforcePodFederationInitializedAndSynced();

         // Ensure that the number of pods in the broker is > 1
         PodManager podManager = new PodManager(ctx);
         Pod.PodInfo[] pods = podManager.list();
         // Exactly one pod blocks unjoin, because that pod would be leaving a federation of
         // itself; the fault points to uninitialize instead.
         if (pods != null && pods.length == 1) {
            throw FaultUtil.createInvalidState("Unjoin cannot be performed when there is only a single pod in the federation. Please use uninitialize instead.");
         }

         enforceCloudManagedPrivileges(pods);

         try {
            // Like the other controller calls, returns a TaskInfo for work that continues after
            // this method returns.
            taskInfo = operationController.unjoin(ctx);
            success = true;
         } catch (Exception e) {
            throw FaultUtil.createUnexpectedFault(e, "Failed to unjoin from Pod Federation");
         }
      } finally {
         EventType eventType = success ? EventType.VLSI_POD_FEDERATION_TASK_TRIGGERED :
                                       EventType.VLSI_POD_FEDERATION_OP_FAILURE;
         Event event = eventLogger.create(eventType, ctx);
         event.put(EventAttribute.PROP_VIEW_API_SERVICE_NAME, ctx.getServiceName());
         event.put(EventAttribute.PROP_VIEW_API_METHOD, ctx.getMethodName());
         eventLogger.send(event);
      }
      return taskInfo;
   }

   /**
    * Updates pod federation properties
    * 
    * @param changes
    *           key:value pairs to update or add to the pod federation
    */
   public void update(MapEntry[] changes) {
      //Setup profiling
      ProfilingLog.Message updateProfilingMssg = ProfilingLog.beginMessage(ProfileUtil.getOperationName(ctx),
            ProfileUtil.getObjectType(ctx, ProfileUtil.ObjectSubType.ID), "unknown");

      // Starts true and is cleared only in the ViewRuntimeFault catch below, which is the path
      // that yields the failure event.
      boolean success = true;
      try {
         FederationUtil.enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_MANAGE);
         // Ensure requested PodFederation is initialized
         FederationUtil.enforcePodFederationInitialized();
         String federationId = FederationUtil.getPodFederationId();
         updateProfilingMssg.setObjectName(federationId); // set object name in profiling data

         // Changes are turned into a key-to-value map before merging.
         Map<String, Object> updateMap = Util.mapEntryArrayToMap(changes);
         // Reuses get for current values, which runs its own profiling and includes federation
         // data only when enabled and viewable.
         PodFederation.PodFederationInfo podFedInfo = get();
         // Fetched before merging so the merged info is written into the existing federation
         // entry.
         DALObjectStore.DALPartialObject po = this.globalCommonConfigStore.get(federationId);
         podFedInfoUtil.update(podFedInfo, updateMap);
         podFedInfoUtil.write(podFedInfo, FederationUtil.GLOBAL_COMMON_CONFIG_ENTITY_DEF, po);
         // Nothing is persisted until this write; a fault in update or write above leaves the
         // stored entry unchanged.
         po.write();
      } catch (ViewRuntimeFault vrf) {
         success = false;
         throw vrf; // rethrow exception after tagging
      } finally {
         EventType eventType = success ? EventType.VLSI_POD_FEDERATION_OP_SUCCESS :
                                       EventType.VLSI_POD_FEDERATION_OP_FAILURE;
         Event event = eventLogger.create(eventType, ctx);
         event.put(EventAttribute.PROP_VIEW_API_SERVICE_NAME, ctx.getServiceName());
         event.put(EventAttribute.PROP_VIEW_API_METHOD, ctx.getMethodName());
         eventLogger.send(event);

         updateProfilingMssg.finishAndLog(profileLog);
      }
   }

   /**
    * Rotate CPA key pair.
    * Increments rekey config value and sets the retain latest key count.
    *
    * @param rekeyConfigValue - rekey increment.
    */
   public void rotateKeypair(int rekeyConfigValue) {
      // No event or profiling wraps these checks; a failure here throws without any event being
      // sent.
      FederationUtil.enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_MANAGE);
      FederationUtil.enforceNoActivePodFederationOperation();
      FederationUtil.enforcePodFederationInitializedAndSynced();
      PodManager podManager = new PodManager(ctx);
      Pod.PodInfo[] pods = podManager.list();
      enforceCloudManagedPrivileges(pods);
      // Store limited to the rekey and retain attributes of the common global properties entry.
      DALObjectStore commonLmvStore = LocalLDAPObjectStoreFactories.COMMON_GLOBAL_LMV_PROPERTIES.createObjectStore(ctx.getDALContext(),
            AttrDefn.asList(new AttrDefn[] { ATTR_CPA_REKEY, ATTR_CPA_RETAIN_LATEST_KEYPAIR }));
      // A null id selects that store's single entry.
      DALObjectStore.DALPartialObject po = commonLmvStore.get(null);
      // Replaces the whole parameter map with an empty one, so only the two entries set next
      // remain in it; any other keys are dropped.
      po.set(ATTR_CPA_REKEY_PARAMS, new HashMap());
      //Increment the rekey config value
      po.set(ATTR_CPA_REKEY, rekeyConfigValue+1);

      // The retain count comes from the rotation manager, not from the caller.
      int retainLatestKeyPair = CPAKeyPairRotationManager.getInstance().getRetainLatestKey();
      po.set(ATTR_CPA_RETAIN_LATEST_KEYPAIR, retainLatestKeyPair);
      po.write();
      // Only the request is recorded here; the rotation itself runs elsewhere once the rekey value
      // changes.
      EventType eventType = EventType.VLSI_CPA_KEY_PAIR_ROTATION_REQUESTED;
      Event event = eventLogger.create(eventType, ctx);
      eventLogger.send(event);
   }

   /**
    * Gets pod federation network object globally unique data from LDAP and populates PodFederationData
    * structure.  This operation can only be run on Brokers that are initialized and synced.
    * 
    * @param federationId
    * @return PodFederationData
    */
   private PodFederation.PodFederationData getData(String federationId) {
      // Returned even if the entry lookup fails, in which case display name and guid stay unset.
      PodFederation.PodFederationData data = new PodFederation.PodFederationData();
      try {
         DALObjectStore.DALPartialObject po = this.globalCommonConfigStore.get(federationId);
         String displayName = (String)po.get(FederationUtil.ATTR_DEF_DISPLAY_NAME);
         String guid = (String)po.get(FederationUtil.ATTR_DEF_FEDERATED_CLUSTER_ID);
         data.setDisplayName(displayName);
         data.setGuid(guid);
      } catch (ObjectNotFound onfe) {
         //will NOT happen since this can only run on a synced and initialized broker
         log.error("Failed to retrive PodFederation displayName.  Message: " + onfe.getMessage());
      }

      // construct and set sites in PodFederationData
      SiteManager siteManager = new SiteManager(ctx);
      Site.SiteInfo[] siteList = siteManager.list();
      // A federation with no sites is reported as an invalid state fault, which also makes get
      // fail.
      if (siteList == null || siteList.length == 0) {
         throw FaultUtil.createInvalidState("Pod Federation appears to be in a bad state as it has no sites.");
      } else {
         SiteId[] siteIds = new SiteId[siteList.length];
         // Copies only the ids, keeping the site order returned by SiteManager.
         for (int i = 0; i < siteList.length; i++) {
            siteIds[i] = siteList[i].id;
         }
         data.setSites(siteIds);
      }
      return data;
   }

   /**
    * On-prem must not be able to modify pods that are cloud managed
    * @param pods
    */
   private void enforceCloudManagedPrivileges(Pod.PodInfo[] pods) {
      // Only the local pod is checked; it is rejected when cloud managed unless the session is a
      // cloud admin session.
      for (Pod.PodInfo pod : pods) {
         if (pod.isLocalPod() && pod.isCloudManaged() && !ctx.isCloudAdminSession()) {
            throw FaultUtil.createInvalidRequest("Cloud managed resources cannot be modified from on-premise interfaces");
         }
      }
   }
}
