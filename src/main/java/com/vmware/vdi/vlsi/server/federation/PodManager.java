/*
 * Serves read and update requests for federated pods on top of two DAL object stores. get and list
 * first require a federated view privilege and initialized pod federation, then read pod records
 * from the read store and add endpoint ids, active global entitlement ids and a local-pod flag to
 * each. update requires the manage privilege and reads the pod twice, keeping one copy as the old
 * snapshot and changing the other. It applies the requested entries, rejects a display name that
 * matches another pod ignoring case, and writes through the write store. Each public call is timed
 * by a profiling message, and update sends a success or failure event from its finally block.
 */
package com.vmware.vdi.vlsi.server.federation;

import static com.vmware.vdi.events.enums.EventAttribute.PROP_POD_ID;
import static com.vmware.vdi.events.enums.EventAttribute.PROP_POD_NAME;
import static com.vmware.vdi.events.enums.EventType.VLSI_POD_UPDATE_FAILURE;
import static com.vmware.vdi.events.enums.EventType.VLSI_POD_UPDATE_SUCCESS;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.commonutils.ProfilingLog;
import com.vmware.vdi.commonutils.ProfilingLog.Message;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodEndpointId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.fault.InsufficientPermission;
import com.vmware.vdi.vlsi.binding.vdi.fault.ViewRuntimeFault;
import com.vmware.vdi.vlsi.binding.vdi.federation.Pod.PodInfo;
import com.vmware.vdi.vlsi.binding.vdi.federation.PodEndpoint.PodEndpointInfo;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.PodIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.ProfileUtil;
import com.vmware.vdi.vlsi.server.util.ProfileUtil.ObjectSubType;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.federation.PodUtil.PodInfoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class PodManager {

   private static final ProfileUtil.ServiceName serviceName = ProfileUtil.ServiceName.Pod;
   private static Logger log = Logger.getLogger(PodManager.class);
   private static Logger profileLog = ProfilingLog.getLogger(PodManager.class);

   private final ViewAPIContext ctx;
   private final DALObjectStore store;
   /**
    * Store bound to the read entity definition; get and list read from it, while update and the
    * duplicate-name search go through store.
    */
   private final DALObjectStore readStore;
   private ViewAPIEventLogger eventLogger;
   private static final PodInfoUtil podInfoUtil = new PodInfoUtil();
   /**
    * Keys, compared after lowercasing, that may change on a cloud-managed pod without a cloud
    * admin session; only "site" here.
    */
   private static final Set<String> allowedAttrs = new HashSet<String>(Arrays.asList("site"));

   /**
    * Both stores come from the caller's DAL context, so reads and writes run under that context;
    * each manager gets its own event logger.
    */
   public PodManager(ViewAPIContext ctx) {
      this.ctx = ctx;
      this.store = GlobalDataEntityDefinition.PodEntityDefinition.POD_ENTITY_DEF
            .getObjectStore(ctx.getDALContext());
      this.readStore = GlobalDataEntityDefinition.PodEntityDefinition.POD_READ_ENTITY_DEF
            .getObjectStore(ctx.getDALContext());
      this.eventLogger = new ViewAPIEventLogger();
   }

   /**
    * Builds the PodInfo from the stored record and then fills in derived fields. A missing record
    * surfaces as ObjectNotFound from readStore.get and becomes an entity-not-found fault.
    */
   public PodInfo get(PodId podId) {
      final String apiName = "get";
      Message getProfilingMssg = ProfilingLog.beginMessage(ProfileUtil.getOperationName(serviceName,
                                                                                        apiName),
                                                           ProfileUtil
                                                                 .getObjectType(serviceName,
                                                                                ObjectSubType.ID),
                                                           podId.getId());
      try {
         FederationUtil.enforceAtLeastOnePermissionOnAnyFolder(ctx,
               Arrays.asList(AdminPrivilege.FEDERATED_LDAP_VIEW,
                     AdminPrivilege.FEDERATED_SESSIONS_VIEW));
         FederationUtil.enforcePodFederationInitialized();

         PodIdX podIdX = new PodIdX(podId);

         PodInfo podInfo = new PodInfo();
         podInfo.id = podIdX;
         // The internal id from PodIdX is the key the store uses; the fault at the catch still
         // reports the caller's PodId.
         DALPartialObject po = readStore.get(podIdX.getInternalId());
         podInfoUtil.read(podInfo,
               GlobalDataEntityDefinition.PodEntityDefinition.POD_READ_ENTITY_DEF, po);
         podInfo = populatePodEndpoints(podInfo);
         // The active entitlement DN attribute is read raw from the partial object, because the
         // generic read does not turn it into typed ids.
         ChangeTrackingSet<String> activeGeDnList = (ChangeTrackingSet<String>) po
               .get(GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_GE_DN);
         podInfo = populateActiveGeIds(podInfo, activeGeDnList);
         // populate isLocalPod
         podInfo = populateLocalPod(podInfo, podIdX.getInternalId());
         return podInfo;
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(podId, "Requested entity does not exist");
      } finally {
         getProfilingMssg.finishAndLog(profileLog);
      }
   }

   /**
    * Only a pod whose internal id equals the LMV local pod guid is marked local;
    * StringUtils.equals treats two nulls as equal.
    */
   private PodInfo populateLocalPod(PodInfo podInfo, String podInternalId) {
      if (StringUtils.equals(podInternalId, FederationUtil.getLMVLocalPodGuid())) {
         podInfo.setLocalPod(true);
      } else {
         podInfo.setLocalPod(false);
      }
      return podInfo;
   }

   /**
    * A null or empty DN set leaves both entitlement arrays unset. Otherwise the same DN set is
    * read twice, once for global entitlement ids and once for global application entitlement ids,
    * and a null result leaves that array unset.
    */
   private PodInfo populateActiveGeIds(PodInfo podInfo, ChangeTrackingSet<String> activeGeDnList) {
      if (activeGeDnList != null && !activeGeDnList.isEmpty()) {
         List<GlobalEntitlementId> geIds = FederationUtil.getGeIdFromDnList(activeGeDnList);
         if (geIds != null) {
            podInfo.setActiveGlobalEntitlements(geIds
                  .toArray(new GlobalEntitlementId[geIds.size()]));
         }

         List<GlobalApplicationEntitlementId> gaeIds = FederationUtil
               .getGaeIdFromDnList(activeGeDnList);
         if (gaeIds != null) {
            podInfo.setActiveGlobalApplicationEntitlements(gaeIds
                  .toArray(new GlobalApplicationEntitlementId[gaeIds.size()]));
         }
      }
      return podInfo;
   }

   private PodInfo populatePodEndpoints(PodInfo podInfo) {
      PodId podId = podInfo.id;
      // Endpoints are listed through PodEndpointManager with the same context, so that manager's
      // own permission checks apply.
      PodEndpointManager podendpointManager = new PodEndpointManager(ctx);
      PodEndpointInfo[] endpointList = null;
      try {
         endpointList = podendpointManager.list(podId);
      } catch (InsufficientPermission permission) {
         // without permission the pod is returned without endpoints
      }
      // endpointList is still null when the permission check failed, so that case and an empty
      // list both return the pod without an endpoint array.
      if (endpointList == null || endpointList.length == 0) {
         return podInfo;
      }
      PodEndpointId[] endpoints = new PodEndpointId[endpointList.length];
      for (int i = 0; i < endpointList.length; i++) {
         endpoints[i] = endpointList[i].getId();
      }
      podInfo.setEndpoints(endpoints);
      return podInfo;
   }

   /**
    * Applies the same enrichment as get to every stored pod. Unlike get, it does not catch
    * ObjectNotFound.
    */
   public PodInfo[] list() {
      final String apiName = "list";
      Message listProfilingMssg = ProfilingLog.beginMessage(ProfileUtil.getOperationName(
            serviceName, apiName), ProfileUtil.getObjectType(serviceName, ObjectSubType.List),
            "PodList");
      try {
         FederationUtil.enforceAtLeastOnePermissionOnAnyFolder(ctx,
               Arrays.asList(AdminPrivilege.FEDERATED_LDAP_VIEW,
                     AdminPrivilege.FEDERATED_SESSIONS_VIEW));
         FederationUtil.enforcePodFederationInitialized();

         // try-with-resources closes the paged result even when building a PodInfo throws.
         try (DALPagedResult pagedResult = readStore.list()) {
            List<PodInfo> result = new ArrayList<PodInfo>();
            while (pagedResult.hasMore()) {
               // Records are pulled in batches requested as 10 until hasMore is false, so all pods
               // are returned whatever the page size.
               List<DALPartialObject> pos = pagedResult.next(10);
               for (DALPartialObject po : pos) {
                  PodInfo podInfo = new PodInfo();
                  // The object id of each record is wrapped in PodIdX so the returned id matches
                  // what get accepts.
                  PodIdX podIdx = new PodIdX(po.getObjectId());
                  podInfo.id = podIdx;
                  podInfoUtil.read(podInfo,
                        GlobalDataEntityDefinition.PodEntityDefinition.POD_READ_ENTITY_DEF, po);
                  podInfo = populatePodEndpoints(podInfo);
                  ChangeTrackingSet<String> activeGeDnList = (ChangeTrackingSet<String>) po
                        .get(GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_GE_DN);
                  podInfo = populateActiveGeIds(podInfo, activeGeDnList);
                  podInfo = populateLocalPod(podInfo, podIdx.getInternalId());
                  result.add(podInfo);
               }
            }
            return result.toArray(new PodInfo[result.size()]);
         }
      } finally {
         listProfilingMssg.finishAndLog(profileLog);
      }
   }

   /**
    * Applies key/value entries to a pod's editable fields and persists them, then logs the change
    * as an event.
    */
   public void update(PodId podId, MapEntry[] mapEntries) {
      final String apiName = "update";
      Message updateProfilingMssg = ProfilingLog.beginMessage(ProfileUtil.getOperationName(
            serviceName, apiName), ProfileUtil.getObjectType(serviceName, ObjectSubType.ID),
            podId.getId());
      // Only a ViewRuntimeFault clears this flag. Any other exception leaves it true, so the
      // finally block sends the success event.
      boolean success = true;
      PodInfo oldPodInfo = null;
      PodInfo newPodInfo = null;
      String podOldName = null;
      try {
         // The null folder argument is passed straight to FederationUtil.enforcePermission; the
         // manage privilege is required before anything is read.
         FederationUtil.enforcePermission(ctx,
               null, AdminPrivilege.FEDERATED_LDAP_MANAGE);
         FederationUtil.enforcePodFederationInitialized();

         // retrieve pod info
         oldPodInfo = get(podId);

         // Enforce privilege checks based on cloud managed attr
         enforceCloudManagedPrivileges(mapEntries, oldPodInfo);

         // A second get yields a separate object to change, so oldPodInfo stays untouched for the
         // change event. This get also re-runs the view privilege checks.
         newPodInfo = get(podId);
         podOldName = oldPodInfo.displayName;
         Map<String, Object> updateMap = Util.mapEntryArrayToMap(mapEntries);
         PodIdX podIdX = new PodIdX(podId);
         // The partial object is only filled and written after validation passes, so a rejected
         // update writes nothing.
         DALPartialObject po = store.createPartialObject(podIdX.getInternalId());
         podInfoUtil.update(newPodInfo, updateMap);
         // The duplicate-name check must run after the map is applied, since it compares the new
         // display name with the old one.
         validateUpdate(newPodInfo, oldPodInfo);
         podInfoUtil.write(newPodInfo, GlobalDataEntityDefinition.PodEntityDefinition.POD_ENTITY_DEF, po);
         po.write();
      } catch (ViewRuntimeFault vrf) {
         success = false;
         throw vrf;
      } finally {
         // If the failure came before the first get returned, oldPodInfo and podOldName are still
         // null. getCommonAttributes then returns an empty map, and the failure event carries a
         // null name.
         if (success) {
            eventLogger.createAndSendChanges(VLSI_POD_UPDATE_SUCCESS, ctx,
                  getCommonAttributes(oldPodInfo), (ServerUtil) podInfoUtil, oldPodInfo, newPodInfo);
         } else {
            Event event = eventLogger.create(VLSI_POD_UPDATE_FAILURE, ctx);
            eventLogger.send(addIdAndNameToEvent(event, podId, podOldName));
         }
         updateProfilingMssg.finishAndLog(profileLog);
      }
   }

   /**
    * Pods that are not cloud-managed pass unchecked. For a cloud-managed pod, keys {"Site"} pass,
    * but {"site","displayName"} pass only in a cloud admin session. An empty entry array also
    * passes.
    */
   private void enforceCloudManagedPrivileges(MapEntry[] mapEntries, PodInfo oldPodInfo) {
      if (oldPodInfo.cloudManaged) {
         boolean allowOp = Arrays.stream(mapEntries).map(entry -> entry.key).map(String::toLowerCase)
               .filter(key -> !allowedAttrs.contains(key)).collect(Collectors.toList()).isEmpty();
         if (allowOp || ctx.isCloudAdminSession()) {
            return;
         } else {
            throw FaultUtil.createInvalidRequest("Cloud managed resources cannot be modified from on-premise interfaces");
         }
      }
   }

   /**
    * Any stored pod whose display name matches ignoring case raises entity-already-exists naming
    * that pod. Only the first match is fetched.
    */
   private void checkDuplicatedPodDisplayName(String newDisplayName) {
      AttrFilter filter = AttrFilter.EqualsIgnoreCase(
            GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_DISPLAYNAME, newDisplayName);
      try (DALPagedResult pageResult = store.filter(filter)) {
         if (pageResult.hasMore()) {
            List<DALPartialObject> poList = pageResult.next(1);
            if (poList.size() > 0) {
               // The pod being updated cannot match here, because validateUpdate only calls this
               // method when the name differs ignoring case.
               PodIdX dupPod = new PodIdX(poList.get(0).getObjectId());
               throw FaultUtil.createEntityAlreadyExists(dupPod,
                     "pod update contains displayName: %s that already exists.", newDisplayName);
            }
         }
      }
   }

   private void validateUpdate(PodInfo newPodInfo, PodInfo oldPodInfo) {
      // StringUtils.equalsIgnoreCase treats two nulls as equal. The duplicate search runs only when
      // the name differs, compared without case.
      if (!StringUtils.equalsIgnoreCase(newPodInfo.displayName, oldPodInfo.displayName)) {
         checkDuplicatedPodDisplayName(newPodInfo.displayName);
      }

   }

   /**
    * Opens its own DAL context, closed by try-with-resources, and fetches only the display name
    * attribute. Any exception, including a missing pod, is logged and yields null.
    */
   public static String getPodNameFromId(PodIdX podIdX) {

      try (DefaultDALContext ctx = DefaultDALContext.get()) {
         DALObjectStore podStore = GlobalDataEntityDefinition.PodEntityDefinition.POD_ENTITY_DEF
               .getObjectStore(ctx);
         DALPartialObject podPo = podStore.get(
               podIdX.getInternalId(),
               AttrDefn.asList(GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_DISPLAYNAME));

         return (String) podPo.get(GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_DISPLAYNAME);
      } catch (Exception e) {
         log.error("Could not get pod name from pod id", e);
      }
      return null;
   }

   /**
    * This function returns common attributes to be logged for any pod event.
    */
   private Map<EventAttribute, String> getCommonAttributes(PodInfo podInfo) {
      // A new map is built on each call. A null podInfo gives an empty map, and a null id leaves
      // out the pod id attribute.
      Map<EventAttribute, String> attrs = new HashMap<EventAttribute, String>();
      if (podInfo == null) {
         return attrs;
      }
      if (podInfo.id != null) {
         attrs.put(PROP_POD_ID, podInfo.id.getId());
      }
      // The name is put even when displayName is null.
      attrs.put(PROP_POD_NAME, podInfo.displayName);
      return attrs;
   }

   /**
    * A null event is passed through as null. Otherwise the id is added only when present, while
    * the name is added even when null.
    */
   private Event addIdAndNameToEvent(Event event, PodId id, String displayName) {
      if (event == null) {
         return null;
      }
      if (id != null) {
         event.put(PROP_POD_ID, id.getId());
      }
      event.put(PROP_POD_NAME, displayName);
      return event;
   }

}
