package com.vmware.vdi.vlsi.server.federation;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.fault.InsufficientPermission;
import com.vmware.vdi.vlsi.binding.vdi.federation.PodEndpoint;
import com.vmware.vdi.vlsi.binding.vdi.federation.PodFederation;
import com.vmware.vdi.vlsi.messages.Message;
import com.vmware.vdi.vlsi.messages.MessageAttribute;
import com.vmware.vdi.vlsi.messages.MessageId;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ConnectionServerIdX;
import com.vmware.vdi.vlsi.server.entity.FolderIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalAccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.LocalConnectionServerLMVStatusEntityDefinition;
import com.vmware.vdi.vlsi.server.entity.PodEndpointIdX;
import com.vmware.vdi.vlsi.server.entity.SiteIdX;
import com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition;
import com.vmware.vdi.vlsi.server.infrastructure.GatewayEntityDefinition;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.FederationUtilBase;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.vdi.federation.PodEndpointUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for permission checks and LMV federation state of the local pod and its
 * Connection Servers.
 */
public class FederationUtil extends FederationUtilBase {

   private static final Logger log = Logger.getLogger(FederationUtil.class);

   /**
    * Lazily filled cache of the local pod guid, guarded by the synchronized getter.
    */
   private static String lmvLocalPodGuid = null;

   /**
    * Key for the per-call cache of the local pod's goal LMV status.
    */
   private static final ViewAPIContext.Key<String> CONTEXT_POD_GOAL_STATUS = new ViewAPIContext.Key<>();

   private static final PodEndpointUtil.PodEndpointInfoUtil POD_ENDPOINT_UTIL = new PodEndpointUtil.PodEndpointInfoUtil();
   /**
    * Enforce permission on the entity. If entity is null, the privilege is
    * checked against the global folder.
    *
    * @param ctx ViewAPIContext for this operation
    * @param entityId if the entity on which we want an operation performed, or null for global admins
    * @param privilege AdminPrivilege to check
    * @throws InsufficientPermission
    */
   public static void enforcePermission(ViewAPIContext ctx,
                                        EntityId entityId,
                                        AdminPrivilege privilege)
      throws InsufficientPermission {
      enforcePermission(ctx, entityId, privilege, null);
   }

   /**
    * Enforce permission on the given entity/global folder, using a custom message.
    * @param ctx ViewAPIContext for this operation
    * @param entityId if the entity on which we want an operation performed, or null for global admins
    * @param privilege AdminPrivilege to check
    * @param message if not null, custom message to include in InsufficientPermissions response
    * @throws InsufficientPermission
    */
   public static void enforcePermission(ViewAPIContext ctx,
                                        EntityId entityId,
                                        AdminPrivilege privilege,
                                        String message)
      throws InsufficientPermission {

      // Checked first because both default messages read the method and service names from ctx.
      if (ctx == null) {
         throw new IllegalArgumentException("ViewAPIContext cannot be null.");
      }

      // The format values are filled only for the default messages. A caller-supplied message is
      // passed with null values, so it must not contain placeholders.
      Object[] msgValues = null;
      if (entityId == null) {
         if (message == null) {
            message = "Insufficient permission for invoking api: %s on service: %s";
            msgValues = new Object[]{ctx.getMethodName(), ctx.getServiceName()};
         }
         PermissionUtil.enforceGlobalFolderPrivilege(ctx, null, privilege, message, msgValues);
      } else {
         if (message == null) {
            message = "Insufficient permission for invoking api: %s against entity: %s on service: %s";
            msgValues = new Object[]{ctx.getMethodName(), entityId.getId(), ctx.getServiceName()};
         }
         PermissionUtil.enforceGlobalFolderEntityPrivilege(ctx, entityId, privilege, message, msgValues);
      }
   }


   /**
    * Enforce that the logged-in user has at least one of the two privileges given, using a custom message
    * @param ctx ViewAPIContext for this operation
    * @param entityId if the entity on which we want an operation performed, or null for global admins
    * @param globalPrivilege AdminPrivilege to check against global folders
    * @param localPrivilege AdminPrivilege to check against non-global (local) folders
    * @param message if not null, custom message to include in InsufficientPermissions response
    * @throws InsufficientPermission
    */
   public static void enforceAtLeastOnePermission(ViewAPIContext ctx, EntityId entityId, AdminPrivilege globalPrivilege, AdminPrivilege localPrivilege, String message) throws InsufficientPermission {
      // All three checks run before any privilege lookup, so a null privilege never reaches
      // PermissionUtil.
      if (ctx == null) {
         throw new IllegalArgumentException("ViewAPIContext cannot be null.");
      }
      if (globalPrivilege == null) {
         throw new IllegalArgumentException("Global AdminPrivilege cannot be null.");
      }
      if (localPrivilege == null) {
         throw new IllegalArgumentException("Local AdminPrivilege cannot be null.");
      }
      // A custom message becomes a prefix ending in ". ". For example "Need admin" gives "Need
      // admin. Insufficient permission for invoking api: ...".
      message = (message == null ? "" : message + ". ");
      // The local privilege is checked first; the global folder check runs only if it fails. The
      // fault lists both privileges.
      if (PermissionUtil.checkPrivilege(ctx, localPrivilege) || checkPermission(ctx, entityId, globalPrivilege)) {
         return;
      }
      throw FaultUtil.createInsufficientPermission(
         ctx, entityId, Arrays.asList(localPrivilege, globalPrivilege), null,
                                                   message + "Insufficient permission for invoking api: %s on service: %s",
                                                   ctx.getMethodName(), ctx.getServiceName());
   }

   /**
    * Enforces that the user has at least one of the given local privileges
    * and the given privilege on the global folder.
    * @param ctx
    * @param entityId
    * @param globalPrivilege
    * @param localPrivileges
    * @param message
    */
   public static void enforceGlobalPermissionAndAtLeastOneLocalPermission(ViewAPIContext ctx, EntityId entityId, AdminPrivilege globalPrivilege, List<AdminPrivilege> localPrivileges, String message) {
      if (ctx == null) {
         throw new IllegalArgumentException("ViewAPIContext cannot be null.");
      }
      if (globalPrivilege == null) {
         throw new IllegalArgumentException("Global AdminPrivilege cannot be null.");
      }
      // This reassigned value is what is passed on to enforcePermission below; any non-null value
      // there suppresses its default message.
      message = message == null ? "" : " ";
      // The local privileges are checked first, so a failure here names only the local privileges,
      // not the global one.
      if (!PermissionUtil.checkAtLeastOnePrivilege(ctx, localPrivileges)) {
         throw FaultUtil.createInsufficientPermission(ctx, entityId, localPrivileges, null,
            "Insufficient permission for invoking api: %s on service: %s",
            ctx.getMethodName(), ctx.getServiceName());
      }
      enforcePermission(ctx, entityId, globalPrivilege, message);
   }


   public static void enforcePermissionOnAnyFolder(ViewAPIContext ctx, AdminPrivilege privilege) {
      // A single privilege is wrapped so the at-least-one rule reduces to that privilege.
      enforceAtLeastOnePermissionOnAnyFolder(ctx, Collections.singletonList(privilege));
   }

   /**
    * Checks that the user has at least one of the specified privileges on any folder
    * @param ctx
    * @param privileges
    */
   public static void enforceAtLeastOnePermissionOnAnyFolder(ViewAPIContext ctx, List<AdminPrivilege> privileges) {
      PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(ctx, privileges, "Insufficient permission for invoking api: %s on service: %s", ctx.getMethodName(), ctx.getServiceName());
   }

   public static boolean checkPermission(ViewAPIContext ctx, EntityId entityId, AdminPrivilege privilege) {

      if (entityId == null) {
         // A null entity means the privilege is checked on the global folder. Otherwise the
         // entity's own folder is resolved and checked.
         return (PermissionUtil.checkGlobalFolderPrivileges(ctx, Collections.singletonList(privilege)));
      } else {
         FolderIdX folderId = PermissionUtil.getFolderId(ctx, entityId);
         return (PermissionUtil.checkGlobalFolderEntityPrivileges(ctx, Collections.singletonList(privilege), folderId));
      }
   }

   /**
    *
    * @param dn
    * @return CN of the given <code>dn</code>
    */
   public static String getCnFromDn(String dn) {
      return LDAPObjectStoreFactories.getCommonName(dn);
   }

   /**
    * Returns the list of GE ids from the DN list provided
    * @param geDnList
    * @return list of GE ids or null if <code>geDnList</code> is null or empty
    */
   public static List<GlobalEntitlementId> getGeIdFromDnList(ChangeTrackingSet<String> geDnList) {

      // Null or empty input returns null, not an empty list, so callers must handle null.
      if (geDnList == null || geDnList.isEmpty()) {
         return null;
      }

      try (DefaultDALContext ctx = DefaultDALContext.get()) {
         DALObjectStore geObjStore = GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.GE_ENTITY_DEF.getObjectStore(ctx);
         List<GlobalEntitlementId> geIdList = new ArrayList<>();
         for (String dn : geDnList) {
            String cn = getCnFromDn(dn);
            // DNs without a common name are skipped silently.
            if (StringUtils.isEmpty(cn))  {
                continue;
            }
            GlobalEntitlementIdX geIdx = new GlobalEntitlementIdX(cn);
            DALObjectStore.DALPartialObject po = null;
            try {
               po = geObjStore.get(cn);
            } catch(ObjectNotFound e) {
               // One missing entitlement aborts the whole conversion; no partial list is returned.
               throw FaultUtil.createEntityNotFound(geIdx, "Requested entity does not exist");
            }

            // Objects of another class are skipped without error.
            if (GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT.isInstance(po)) {
               geIdList.add(geIdx);
            }
         }
         return geIdList;
      }
   }
   /**
    * Returns the list of GAE ids from the DN list provided
    * @param gaeDnList
    * @return list of GAE ids or null if <code>gaeDnList</code> is null or empty
    */
   public static List<GlobalApplicationEntitlementId> getGaeIdFromDnList(ChangeTrackingSet<String> gaeDnList) {

      if (gaeDnList == null || gaeDnList.isEmpty()) {
         return null;
      }

      try (DefaultDALContext ctx = DefaultDALContext.get()) {
         DALObjectStore gaeObjStore = GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF.getObjectStore(ctx);
         List<GlobalApplicationEntitlementId> gaeIdList = new ArrayList<>();
         for (String dn : gaeDnList) {
            String cn = getCnFromDn(dn);
            // DNs without a common name are skipped silently.
            if (StringUtils.isEmpty(cn))  {
                continue;
            }
            GlobalApplicationEntitlementIdX gaeIdx = new GlobalApplicationEntitlementIdX(cn);
            DALObjectStore.DALPartialObject po = null;
            try {
               po = gaeObjStore.get(cn);
            } catch(ObjectNotFound e) {
               // One missing entitlement aborts the whole conversion; no partial list is returned.
               throw FaultUtil.createEntityNotFound(gaeIdx, "Requested entity does not exist");
            }
            // Objects of another class are skipped without error.
            if (GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT.isInstance(po)) {
               gaeIdList.add(gaeIdx);
            }
         }
         return gaeIdList;
      }
   }

   /**
    *
    * @return SiteId of the Site that the local Pod belongs to, or null if unavailable
    */
   public static SiteIdX getLocalSiteId() {
      // Returns null before touching the pod store when federation is not enabled.
      if (!isPodFederationInitialized()) {
         return null;
      }

      try (DefaultDALContext ctx = DefaultDALContext.get()) {
         DALObjectStore podStore = GlobalDataEntityDefinition.PodEntityDefinition.POD_ENTITY_DEF.getObjectStore(ctx);

         DALObjectStore.DALPartialObject po = podStore.get(getLMVLocalPodGuid());

         String siteCn = po.get(GlobalDataEntityDefinition.PodEntityDefinition.AD_SITE_CN);
         return siteCn == null ? null : new SiteIdX(siteCn);
      } catch (Exception e) {
         log.error("Failed to get local Site Id: " + e.getMessage());
         return null;
      }
   }

   /**
    * gets the percentage of completion for the current LMV operation for the local broker
    * @param targetState
    *
    * @return the mean of the local broker's completion and the replicas' average completion
    */
   public static int getLmvOpPctCompletedForLocalBroker(String targetState) {
      try (DefaultDALContext ctx = DefaultDALContext.get();
           DALObjectStore.DALPagedResult results = LocalConnectionServerLMVStatusEntityDefinition.CONNECTION_SERVER_LMV_STATUS_ENTITY.getObjectStore(ctx).list()) {
         String localCSInternalId = ConnectionServerIdX.getLocalInternalId();
         int localBrokerPct = 0;
         int replicaCount = 0;
         int replicaSum = 0;

         for (DALObjectStore.DALPartialObject po : results) {
            String lmvStatus = convertLMVStatusCode(po.get(LocalConnectionServerLMVStatusEntityDefinition.LMV_STATUS));
            // The local broker is the row whose object id equals the local internal id. Every
            // other row counts as a replica.
            if (StringUtils.equals(po.getObjectId(), localCSInternalId)) {
               if (targetState.equals(lmvStatus)) {
                  localBrokerPct = 100;
               } else if ("PENDING".equals(lmvStatus)) {
                  // A PENDING row reports its stored percentage. Any status that is neither the
                  // target nor PENDING leaves the local share at 0.
                  localBrokerPct = po.get(LocalConnectionServerLMVStatusEntityDefinition.LMV_OP_PENDING_PERCENTAGE);
               }
            } else {
               ++replicaCount;
               if (targetState.equals(lmvStatus)) {
                  replicaSum += 100;
               } else if ("PENDING".equals(lmvStatus)) {
                  replicaSum += (int) po.get(LocalConnectionServerLMVStatusEntityDefinition.LMV_OP_PENDING_PERCENTAGE);
               }
            }
         }

         if (replicaCount == 0) {
            // With no other Connection Server rows, the local broker's progress is the whole
            // answer.
            return localBrokerPct;
         } else {
            // Each half is truncated separately by integer division, so the result can fall short
            // of the true mean. For example, local 75 and replicas 50 and 0 give replicaSum 50 and
            // replicaCount 2. That is 75/2 = 37 plus (50/2)/2 = 12, so 49.
            return (localBrokerPct / 2) + ((replicaSum / replicaCount) / 2);
         }
      }
   }

   /**
    * If the local broker is not in the goal status of the local pod, an error
    * status is returned; last_error explains the full information.
    *
    * @return PENDING while a pod federation operation is active, the local status
    * if it matches the goal status, otherwise ENABLE_ERROR or DISABLE_ERROR
    */
   public static String getSummarizedLMVStatusForLocalBrokerAndPod() {
      // if under pod federation operation, return PENDING
      if (getActivePodFederationOperation() != null) {
         // An active operation takes precedence over any status comparison.
         return "PENDING";
      }

      String goalStatus = getGoalLMVStatusForLocalPod();
      String localStatus = getLMVStatusForLocalBroker();

      // The comparison ignores case, and the local status is returned as stored.
      if (StringUtils.equalsIgnoreCase(localStatus, goalStatus)) {
         return localStatus;
      } else if ("ENABLED".equals(goalStatus)) {
         return "ENABLE_ERROR";
      } else {
         return "DISABLE_ERROR";
      }
   }

   /**
    * Get the LMV status which all CS in local Pod should be in.
    * The result is cached in the current ViewAPIContext, if any.
    */
   public static String getGoalLMVStatusForLocalPod() {
      // The goal status is cached per API method call. A null status is never served from the
      // cache, so it is read again on each call.
      ViewAPIContext apiCtx = ViewAPIContext.get();
      if (apiCtx != null) {
         String status = apiCtx.getMethodObject(CONTEXT_POD_GOAL_STATUS);
         if (status != null) {
            return status;
         }
      }

      try (DefaultDALContext ctx = DefaultDALContext.get()) {
         DALObjectStore localPropertiesStore = LOCAL_COMMON_CONFIG_LMV_ENTITY_DEF.getObjectStore(ctx);
         // The local LMV config store is read with a null object id.
         DALObjectStore.DALPartialObject po = localPropertiesStore.get(null);
         String status = convertLMVStatusCode(po.get(ATTR_DEF_LMV_ENABLED));
         if (apiCtx != null) {
            apiCtx.setMethodObject(CONTEXT_POD_GOAL_STATUS, status);
         }
         return status;
      }
   }

   /*
    * Returns true if local pod federation is not initialized, false otherwise.
    */
   public static boolean isPodFederationUninitialized() {
      // Only an exact "DISABLED" counts as uninitialized. Any other local status, including null
      // or PENDING, returns false.
      if (!"DISABLED".equals(getLMVStatusForLocalBroker())) {
         return false;
      } else {
         return true;
      }
   }

   /*
    * Enforces that this CS pod fed status is in "DISABLED" state.
    */
   public static void enforcePodFederationUninitialized() {
      if (!isPodFederationUninitialized()) {
         throw FaultUtil.createInvalidStateWithErrorCode(
                 ErrorCodes.ERROR_CODES.POD_FED_NOT_IN_DISABLED_STATE.name(), null,
                 "PodFederation is not in %s state for the local Pod", "DISABLED");
      }
   }

   /*
    * Returns true if local pod federation is uninitialized and all CS are in that state, false otherwise.
    */
   public static boolean isPodFederationUninitializedAndSynced() {
      // Returning early avoids listing Connection Servers when the local status already fails.
      if (isPodFederationUninitialized() == false) {
         return false;
      }
      // Statuses that differ from the goal while no operation is active arrive as ENABLE_ERROR or
      // DISABLE_ERROR, so they fail this check.
      List<PodFederation.LocalConnectionServerStatus> statuses = getLocalPodCSStatuses();
      for (PodFederation.LocalConnectionServerStatus status : statuses) {
         if (!"DISABLED".equals(status.getStatus())) {
            return false;
         }
      }

      return true;
   }

   /*
    * Enforces that all the Connection Servers in the local pod are in the "DISABLED" state.
    */
   public static void enforcePodFederationUninitializedAndSynced() {
      enforcePodFederationUninitialized();

      List<PodFederation.LocalConnectionServerStatus> statuses = getLocalPodCSStatuses();
      Map<String, String> wrongStatusMap = new HashMap<>();
      for (PodFederation.LocalConnectionServerStatus status : statuses) {
         if (!"DISABLED".equals(status.getStatus())) {
            // Offending servers are keyed by internal id, and the map is printed in the fault
            // text.
            wrongStatusMap.put(new ConnectionServerIdX(status.getId()).getInternalId(), status.getStatus());
         }
      }
      if (!wrongStatusMap.isEmpty()) {
         throw FaultUtil.createInvalidState("PodFederation is in %s state, but some Connection Servers in the local Pod have not yet synched to this state",
                 "DISABLED", wrongStatusMap.toString());
      }
   }

   public static String getActivePodFederationOperation() {
      return PodFederationOperationController.getInstance().getActivePodFederationOperation();
   }

   public static void enforceNoActivePodFederationOperation() {
      String activeOpName = getActivePodFederationOperation();
      // The ERROR operation is tested before the generic non-null case, so it yields an unexpected
      // fault rather than an invalid-state fault. equalsIgnoreCase is false for null, so no
      // operation passes through both branches.
      if (StringUtils.equalsIgnoreCase(activeOpName, PodFederationOperationController.PodFederationOperationType.ERROR.viewApiName)) {
         throw FaultUtil.createUnexpectedFault("The active pod federation is in an unrecoverable error state.");
      } else if (activeOpName != null) {
         throw FaultUtil.createInvalidStateWithErrorCode(
             ErrorCodes.ERROR_CODES.POD_FED_ACTIVE_OP_DETECTED.name(), null,
             "An active PodFederation operation is detected: %s", activeOpName);
      }
   }

   /*
    * Enforces that this CS pod fed status is in "ENABLED" state.
    */
   public static void enforcePodFederationInitialized() {
      if (!isPodFederationInitialized()) {
         throw FaultUtil.createInvalidStateWithErrorCode(
               ErrorCodes.ERROR_CODES.POD_FED_NOT_IN_ENABLED_STATE.name(), null,
               "PodFederation is not in %s state for the local Pod", "ENABLED");
      }
   }

   /*
    * Returns true if local pod federation is initialized and all CS are in that state, false otherwise.
    */
   public static boolean isPodFederationInitializedAndSynced() {
      // Returning early avoids listing Connection Servers when the local status already fails.
      if (isPodFederationInitialized() == false) {
         return false;
      }

      List<PodFederation.LocalConnectionServerStatus> statuses = getLocalPodCSStatuses();
      for (PodFederation.LocalConnectionServerStatus status : statuses) {
         if (!"ENABLED".equals(status.getStatus())) {
            return false;
         }
      }

      return true;
   }

   /*
    * Enforces that all the Connection Servers in the local pod are in the "ENABLED" state.
    */
   public static void enforcePodFederationInitializedAndSynced() {
      enforcePodFederationInitialized();

      List<PodFederation.LocalConnectionServerStatus> statuses = getLocalPodCSStatuses();
      Map<String, String> wrongStatusMap = new HashMap<>();
      for (PodFederation.LocalConnectionServerStatus status : statuses) {
         if (!"ENABLED".equals(status.getStatus())) {
            // Offending servers are keyed by internal id, and the map is printed in the fault
            // text.
            wrongStatusMap.put(new ConnectionServerIdX(status.getId()).getInternalId(), status.getStatus());
         }
      }
      if (!wrongStatusMap.isEmpty()) {
         throw FaultUtil.createInvalidState("PodFederation is in %s state, but some Connection Servers in the local Pod have not yet synched to this state",
                                            "ENABLED", wrongStatusMap.toString());
      }
   }

   /*
    * Returns the LMV status of all "interactive" connection servers in LDAP.
    */
   public static List<PodFederation.LocalConnectionServerStatus> getLocalPodCSStatuses() {
      // The active operation and goal status are read once, so every row is judged against the
      // same snapshot.
      boolean isActiveOperation = getActivePodFederationOperation() != null;
      String podGoalStatus = getGoalLMVStatusForLocalPod();
      // Rows where either type attribute equals 1 are left out.
      AttrFilter filter = AttrFilter.And(AttrFilter.NotEquals(ConnectionServerEntityDefinition.CS_TYPE, Integer.valueOf(1)),
                                         AttrFilter.NotEquals(GatewayEntityDefinition.GATEWAY_TYPE, Integer.valueOf(1)));

      try (DefaultDALContext ctx = DefaultDALContext.get();
           DALObjectStore.DALPagedResult csResults = LocalConnectionServerLMVStatusEntityDefinition.CONNECTION_SERVER_LMV_STATUS_ENTITY.getObjectStore(ctx).filter(filter))
      {
         // An empty result is a fault, so callers never receive an empty list.
         if ((csResults == null) || (!csResults.hasMore())) {
            throw FaultUtil.createUnexpectedFault("Could not find any Connection Servers in LDAP");
         }

         List<PodFederation.LocalConnectionServerStatus> csStatuses = new ArrayList<>();
         while(csResults.hasMore()) {
            PodFederation.LocalConnectionServerStatus csStatus = new PodFederation.LocalConnectionServerStatus();
            // Entries are fetched one at a time from the paged result.
            DALObjectStore.DALPartialObject csPo = (DALObjectStore.DALPartialObject) csResults.next(1).get(0);

            ConnectionServerIdX idX = new ConnectionServerIdX((String)csPo.getObjectId());
            csStatus.setId(idX);

            csStatus.setName((String)csPo.get(LocalConnectionServerLMVStatusEntityDefinition.LMV_NAME));

            String status = convertLMVStatusCode(csPo.get(LocalConnectionServerLMVStatusEntityDefinition.LMV_STATUS));
            // The pending percentage is only set for PENDING rows and is left unset otherwise.
            if ("PENDING".equals(status)) {
               csStatus.setPendingPercentage(csPo.get(LocalConnectionServerLMVStatusEntityDefinition.LMV_OP_PENDING_PERCENTAGE));
            }
            // if no operation is active and the CS is not in the goal status,
            // report an error status; last_error explains the full information
            if (isActiveOperation || podGoalStatus.equals(status)) {
               csStatus.setStatus(status);
            } else {
               if ("ENABLED".equals(podGoalStatus)) {
                  csStatus.setStatus("ENABLE_ERROR");
               } else {
                  csStatus.setStatus("DISABLE_ERROR");
               }
            }

            String lastError = (String)csPo.get(LocalConnectionServerLMVStatusEntityDefinition.LMV_LAST_ERROR);

            if (lastError != null) {
               Message message;
               try {
                  // A last error holding a MessageId name maps to that message. Any other text is
                  // wrapped in LMV_OP_ERROR_UNKNOWN with the raw text attached.
                  MessageId messageId = MessageId.valueOf(lastError);
                  message = new Message(messageId);
               } catch (IllegalArgumentException iae) {
                  message = new Message(MessageId.LMV_OP_ERROR_UNKNOWN);
                  message.put(MessageAttribute.ERROR_TEXT, lastError);
               }

               csStatus.setErrorMessageId(message.getMessageId().toString());
               csStatus.setErrorMessage(message.toString());
               csStatus.setErrorMessageValues(Util.messageValuesToMapEntryArray(message));
            }
            csStatuses.add(csStatus);
         }
         return csStatuses;
      }
   }

   /*
    * Caches the local Pod guid (local_cluster_id) to avoid repeated LDAP lookups.
    */
   public static synchronized String getLMVLocalPodGuid() {
      if (lmvLocalPodGuid != null) {
         return lmvLocalPodGuid;
      }

      try (DefaultDALContext ctx = DefaultDALContext.get()) {
         DALObjectStore lmvLocalPropertiesStore = LOCAL_COMMON_CONFIG_LMV_ENTITY_DEF.getObjectStore(ctx);
         // The local cluster id is read from the "Common" object.
         final DALObjectStore.DALPartialObject po = lmvLocalPropertiesStore.get("Common");
         lmvLocalPodGuid = po.get(ATTR_DEF_LOCAL_CLUSTER_ID);
         return lmvLocalPodGuid;
      }
   }

   public static PodEndpoint.PodEndpointInfo getLocalPodEndpoint() {
      String localCSName = ConnectionServerIdX.getLocalInternalId();
      String localLMVPodGuid = getLMVLocalPodGuid();

      try (DefaultDALContext ctx = DefaultDALContext.get()) {
         DALObjectStore podEndpointStore = GlobalDataEntityDefinition.PodEndpointEntityDefinition.POD_ENDPOINT_ENTITY_DEF.getObjectStore(ctx);
         final DALObjectStore.DALPartialObject podEndpointPo;
         // Object id layout, for example internal id "cs1" and guid "g1" give "CN=cs1,CN=g1".
         String podEndpointObjectId = "CN=" + localCSName + "," + "CN=" + localLMVPodGuid;
         try {
            podEndpointPo = podEndpointStore.get(podEndpointObjectId);
         } catch (ObjectNotFound onf) {
            // A missing local endpoint is reported as an unexpected fault, not as not-found.
            throw FaultUtil.createUnexpectedFault("Could not find the local pod endpoint");
         }

         PodEndpoint.PodEndpointInfo retVal = new PodEndpoint.PodEndpointInfo();
         POD_ENDPOINT_UTIL.read(retVal, GlobalDataEntityDefinition.PodEndpointEntityDefinition.POD_ENDPOINT_ENTITY_DEF, podEndpointPo);
         // The id is set to the same object id used for the lookup.
         retVal.setId(new PodEndpointIdX(podEndpointObjectId));

         return retVal;
      }
   }

   /**
    * Maps GlobalEntitlement and GlobalApplicationEntitlement CNs to the GlobalAccessGroup of their admin folder
    */
   public static Map<String, GlobalAccessGroupIdX> getGeGaeCnToGlobalAccessGroupIdXMap() {
      Map<String, GlobalAccessGroupIdX> geGaeCn2GagIdX = new HashMap<>();
      // Collectors.toMap throws IllegalStateException if two entries share a CN within this
      // stream.
      Map<String, GlobalAccessGroupIdX> ge2GagIdX = new GlobalEntitlementManager(ViewAPIContext.get())
         .getAllGlobalEntitlements(
            AttrDefn.asList(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_ADMIN_FOLDER_DN))
         .entrySet()
         .stream()
         .collect(
            Collectors.toMap(
               e -> e.getKey(),
               e -> new GlobalAccessGroupIdX((GlobalAccessGroupId) e.getValue().get(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_ADMIN_FOLDER_DN))));
      Map<String, GlobalAccessGroupIdX> gae2GagIdX = new GlobalApplicationEntitlementManager(ViewAPIContext.get())
         .getAllGlobalApplicationEntitlements(
            AttrDefn.asList(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_ADMIN_FOLDER_DN))
         .entrySet()
         .stream()
         .collect(
            Collectors.toMap(
               e -> e.getKey(),
               e -> new GlobalAccessGroupIdX((GlobalAccessGroupId) e.getValue().get(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_ADMIN_FOLDER_DN))));

      // The GAE entries are added after the GE ones, so a CN present in both ends up with the
      // GAE's group.
      geGaeCn2GagIdX.putAll(ge2GagIdX);
      geGaeCn2GagIdX.putAll(gae2GagIdX);
      return geGaeCn2GagIdX;
   }

   /**
    * Checks if the current user can access at least one of the entities in the provided
    * set given the specified global administrator privilege.
    *
    * @param ctx the api context
    * @param entityIds the set of entity ids
    * @param privilege the privilege
    * @throws InsufficientPermission if the current user does not have the specified global
    *                                privilege for any of the given entities
    */
   public static void enforceGlobalPrivilegeForAtLeastOneEntity(ViewAPIContext ctx, Collection<? extends EntityId> entityIds,
                                                                AdminPrivilege privilege) throws InsufficientPermission {
      enforceGlobalPrivilegeForAtLeastOneEntity(ctx, entityIds, privilege, null);

   }


   /**
    * same as above, runs with an additional customized error message
    */
   public static void enforceGlobalPrivilegeForAtLeastOneEntity(ViewAPIContext ctx, Collection<? extends EntityId> entityIds,
                                                                AdminPrivilege privilege,
                                                                String message) throws InsufficientPermission {
      Object[] msgValues = null;
      // The default text and its values are used only when no message is given. A custom message
      // goes through with null values.
      if (message == null) {
         message = "Insufficient permission for invoking api: %s on service: %s";
         msgValues = new Object[]{ctx.getMethodName(), ctx.getServiceName()};
      }
      PermissionUtil.enforceGlobalPrivilegeForAtLeastOneEntity(ctx, entityIds, privilege, message, msgValues);

   }
}
