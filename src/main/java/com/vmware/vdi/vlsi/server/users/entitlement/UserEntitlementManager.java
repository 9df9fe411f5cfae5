/*
 * Routes user entitlement create, delete and read requests to a handler chosen by the runtime
 * VMODL type of the resource id, from a table filled once by the static initializer. Single
 * operations go straight to the handler. Batch operations use the handler's one-call batch path
 * only when the handler is transactional and every base shares one resource; otherwise each base
 * is processed separately and the per-item results are gathered into a PartialFailureFault.
 * Desktop pools that support the application session type are rejected, and so are creates that
 * entitle an unauthenticated access user to a VDI-hosted application.
 */
package com.vmware.vdi.vlsi.server.users.entitlement;

import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.binding.vdi.resources.Application;
import com.vmware.vdi.vlsi.binding.vdi.users.UserEntitlement;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;
import com.vmware.vdi.vlsi.server.entity.UserEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.resources.ApplicationManager;
import com.vmware.vdi.vlsi.server.users.UnauthenticatedAccessUserManager;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserEntitlementManager {
   static final Logger log = Logger.getLogger(UserEntitlementManager.class);

   private final ViewAPIContext apiCtx;
   static final ViewAPIEventLogger events = new ViewAPIEventLogger();

   private static final VmodlTypeMap TYPE_MAP = VmodlTypeMap.Factory.getTypeMap();
   /**
    * Filled only by the static initializer and keyed by the VMODL type of each handler's kind. A
    * later registration of the same kind would replace an earlier one, and the table is only read
    * after class initialization.
    */
   private static final Map<VmodlType, ResourceUserEntitlementHandler<?>> ENTITY_HANDLERS = new HashMap<>();

   private final ApplicationManager applicationManager;

   static {
      registerHandler(new LocalDesktopUserEntitlementHandler());
      registerHandler(new LocalApplicationUserEntitlementHandler());
      registerHandler(new GlobalEntitlementUserEntitlementHandler());
      registerHandler(new GlobalApplicationEntitlementUserEntitlementHandler());
      registerHandler(new URLRedirectionUserEntitlementHandler());
   }

   public UserEntitlementManager(ViewAPIContext ctx) {
      apiCtx = ctx;
      this.applicationManager = new ApplicationManager(ctx);
   }

   private static void registerHandler(ResourceUserEntitlementHandler<?> handler) {
      ENTITY_HANDLERS.put(TYPE_MAP.getVmodlType(handler.getKind()), handler);
   }

   @SuppressWarnings("unchecked")
   private <T extends EntityId> ResourceUserEntitlementHandler<? super T> getHandler(T resourceId) {
      // The key is the id's runtime VMODL type; an id type with no registered handler gets an
      // invalid-request fault naming its WSDL name.
      VmodlType type = TYPE_MAP.getDynamicVmodlType(resourceId);
      ResourceUserEntitlementHandler<? super T> handler = (ResourceUserEntitlementHandler<? super T>) ENTITY_HANDLERS
         .get(type);
      if (handler == null) {
         throw FaultUtil.createInvalidRequest(
            "Invalid resource id type for entitlement: " + type.getWsdlName());
      }
      return handler;
   }

   /**
    * Decides in createOrDeletes whether a batch may go to the handler as a single call.
    */
   private <T extends EntityId> boolean isTransactional(T resourceId) {
      return getHandler(resourceId).isTransactional();
   }

   private <T extends EntityId> void enforceUserEntitlementExists(UserOrGroupId userId,
                                                                 T resourceId) {
      getHandler(resourceId).enforceUserEntitlementExists(apiCtx, userId, resourceId);
   }

   private <T extends EntityId> UserEntitlementId createOrDeleteEntitlement(String userSid,
                                                                           T resourceId,
                                                                           boolean isCreate) {
      return getHandler(resourceId).createOrDeleteEntitlement(apiCtx, userSid, resourceId, isCreate);
   }

   private <T extends EntityId> List<UserEntitlementId> createOrDeleteEntitlements(List<String> userSids,
                                                                                   T resourceId,
                                                                                   boolean isCreate)
      throws PartialFailureFault {
      return getHandler(resourceId).createOrDeleteEntitlements(apiCtx,
         userSids, resourceId, isCreate);
   }

   /**
    * The cloud-managed privilege check on the target resource runs before any handler work.
    */
   public UserEntitlementId create(UserEntitlement.UserEntitlementBase base) {
      PermissionUtil.enforceCloudManagedPrivileges(apiCtx, base.resource);
      return createOrDelete(base, true);
   }

   /**
    * Rebuilds a base from the composite entitlement id, so delete shares the create path with
    * isCreate false.
    */
   public void delete(UserEntitlementId entityId) {
      UserEntitlementIdX userEntIdX = new UserEntitlementIdX(entityId);
      PermissionUtil.enforceCloudManagedPrivileges(apiCtx, userEntIdX.getResourceId());
      UserEntitlement.UserEntitlementBase base = new UserEntitlement.UserEntitlementBase();
      base.setUserOrGroup(userEntIdX.getUserOrGroupId());
      base.setResource(userEntIdX.getResourceId());
      createOrDelete(base, false);
   }

   /**
    * Existence is checked through the handler; the returned info is built only from the id's own
    * user and resource parts, with no further store read here.
    */
   public UserEntitlement.UserEntitlementInfo get(UserEntitlementId entityId) {
      UserEntitlementIdX idX = new UserEntitlementIdX(entityId);
      enforceUserEntitlementExists(idX.getUserOrGroupId(), idX.getResourceId());
      UserEntitlement.UserEntitlementBase base = new UserEntitlement.UserEntitlementBase();
      base.setUserOrGroup(idX.getUserOrGroupId());
      base.setResource(idX.getResourceId());
      UserEntitlement.UserEntitlementInfo retVal = new UserEntitlement.UserEntitlementInfo();
      retVal.setId(entityId);
      retVal.setBase(base);
      return retVal;
   }

   /**
    * bases must be non-empty; the cloud-managed privilege check uses the first base's resource.
    */
   public UserEntitlementId[] createUserEntitlements(UserEntitlement.UserEntitlementBase[] bases)
      throws PartialFailureFault {
      PermissionUtil.enforceCloudManagedPrivileges(apiCtx, bases[0].resource);
      List<UserEntitlementId> retVals = createOrDeletes(bases, true);
      return retVals.toArray(new UserEntitlementIdX[retVals.size()]);
   }

   /**
    * entityIds must be non-empty; the privilege check uses the resource of the first id, then
    * every id is converted to a base.
    */
   public void deleteUserEntitlements(UserEntitlementId[] entityIds) throws PartialFailureFault {
      UserEntitlementIdX userEIdX = new UserEntitlementIdX(entityIds[0]);
      PermissionUtil.enforceCloudManagedPrivileges(apiCtx, userEIdX.getResourceId());
      UserEntitlement.UserEntitlementBase[] bases = new UserEntitlement.UserEntitlementBase[entityIds.length];
      for (int i = 0; i < entityIds.length; ++i) {
         UserEntitlementIdX userEntIdX = new UserEntitlementIdX(entityIds[i]);
         UserEntitlement.UserEntitlementBase base = new UserEntitlement.UserEntitlementBase();
         base.setUserOrGroup(userEntIdX.getUserOrGroupId());
         base.setResource(userEntIdX.getResourceId());
         bases[i] = base;
      }
      createOrDeletes(bases, false);
   }

   /**
    * Ids are checked in order; the first one that does not exist throws, and no infos are
    * returned.
    */
   public UserEntitlement.UserEntitlementInfo[] getInfos(UserEntitlementId[] entityIds) {
      UserEntitlement.UserEntitlementInfo[] retVal = new UserEntitlement.UserEntitlementInfo[entityIds.length];
      for (int i = 0; i < entityIds.length; i++) {
         retVal[i] = get(entityIds[i]);
      }
      return retVal;
   }

   // ////////////////////////////////////////////////////////////////////// //
   // Simple helpers. //
   // ////////////////////////////////////////////////////////////////////// //

   private UserEntitlementId createOrDelete(UserEntitlement.UserEntitlementBase base,
                                            boolean isCreate) {
      UserOrGroupIdX userIdX = new UserOrGroupIdX(base.getUserOrGroup());
      EntityId resourceId = base.getResource();
      return createOrDeleteEntitlement(userIdX.getInternalId(), resourceId, isCreate);
   }

   private List<UserEntitlementId> createOrDeletes(UserEntitlement.UserEntitlementBase[] bases,
                                                   boolean isCreate)
      throws PartialFailureFault {
      // bases must be non-empty; the first base picks the handler used for the transactional
      // decision.
      UserEntitlement.UserEntitlementBase initialBase = bases[0];

      // The scan stops at the first base with a different resource or, on create, at an
      // unauthenticated user entitled to a VDI application. It then falls through to the per-item
      // loop, which processes all bases again. Example: three bases on one URL redirection id
      // become one handler call with three SIDs.
      if (isTransactional(initialBase.getResource())) {
         boolean allResourcesEqual = true;
         List<String> userSids = new ArrayList<>(bases.length);
         for (UserEntitlement.UserEntitlementBase base : bases) {
            if (!EntityIdX.equals(base.getResource(), initialBase.getResource()) ||
               (isCreate && isVdiApplicationUnauthEntitlement(base))) {
               allResourcesEqual = false;
               break;
            }
            String userSid = new UserOrGroupIdX(base.getUserOrGroup())
               .getInternalId();
            userSids.add(userSid);
         }
         if (allResourcesEqual) {
            // Validate the shared resource in case it is a desktop.
            validateDesktopEntitlement(initialBase.getResource());
            return createOrDeleteEntitlements(userSids, initialBase.getResource(), isCreate);
         }
      }
      List<UserEntitlementId> totalSuccessVals = new ArrayList<>(bases.length);
      List<Object> errorAndSuccessVals = new ArrayList<>(bases.length);
      int failures = 0;

      // Each base's exception is stored in its own result slot. On success the slot holds the id
      // on create and null on delete, and totalSuccessVals mirrors that, so on delete it holds
      // nulls.
      for (UserEntitlement.UserEntitlementBase base : bases) {
         try {
            // If any of the resource id is desktop then validate if the Desktop
            // session type is application.
            validateDesktopEntitlement(base.getResource());
            if (isCreate && isVdiApplicationUnauthEntitlement(base)) {
               throw FaultUtil.createInvalidRequestWithErrorCode(
                  ErrorCodes.ERROR_CODES.UNAUTHENTICATED_ACCESS_USER_VDI_APP_ENTITLEMENT.name(),
                  "Cannot entitle unauthenticated user %s for VDI hosted application.",
                  new UserOrGroupIdX(base.getUserOrGroup()).getInternalId());
            }
            UserEntitlementId retVal = createOrDelete(base, isCreate);
            errorAndSuccessVals.add(isCreate ? retVal : null);
            totalSuccessVals.add(isCreate ? retVal : null);
         } catch (Exception e) {
            ++failures;
            errorAndSuccessVals.add(e);
         }
      }
      // Example: four bases with one failure give a fault reporting 3 successes alongside the four
      // per-item slots.
      if (failures > 0) {
         throw FaultUtil.createPartialFailureFault(errorAndSuccessVals.size() - failures,
            errorAndSuccessVals, "Not all entitlements successfully " +
                                 ((isCreate) ? "created" : "removed"));
      }
      return totalSuccessVals;
   }

   /**
    * Does the basic validation of if the desktop id passed to
    * createOrDelete entitlements supports the desktop session.
    * If the support is not application then the operation is valid.
    * If the support is Application then the error is thrown.
    * 
    * @param entityId
    */
   private void validateDesktopEntitlement(EntityId entityId) {
      // Other id types pass unchecked, and a desktop the tracker has no pool information for also
      // passes.
      if (entityId instanceof DesktopId) {
         String desktopCN = new DesktopIdX((DesktopId)entityId).getInternalId();
         PoolInformation poolInformation = DesktopTracker
            .getInstance().getPoolInformationByCn(desktopCN);

         // Session type 1 is the application session type.
         if (poolInformation != null && poolInformation.getSupportedSessionType() == 1) {
            throw FaultUtil.createInvalidRequestWithErrorCode(
               ErrorCodes.ERROR_CODES.ERROR_DESKTOP_ENTITLEMENT.name(),
               "Cannot entitle users for desktop pools that support Application session type.");
         }
      }
   }

   /**
    * Checks if the base resource id is application id is VDI hosted application,
    * by querying details of application.
    * Returns true if it is VDI hosted application and the user is an
    * unauthenticated access user.
    */
   private boolean isVdiApplicationUnauthEntitlement(UserEntitlement.UserEntitlementBase base) {
      // An exception from applicationManager.get propagates straight out of the transactional
      // scan, but in the per-item loop it is recorded as that item's failure.
      if (base.getResource() instanceof ApplicationId) {
         ApplicationId appId = (ApplicationId) base.getResource();
         Application.ApplicationInfo applicationInfo = applicationManager.get(appId);
         UnauthenticatedAccessUserManager unauthAccessMgr = new UnauthenticatedAccessUserManager(
            apiCtx);
         // A non-null execution desktop is what marks the application as VDI-hosted; both
         // conditions must hold to return true.
         if (applicationInfo.executionData.desktop != null &&
            unauthAccessMgr.isUnaunthenticatedAccessUser(base.getUserOrGroup())) {
            return true;
         }
      }
      return false;
   }
}
