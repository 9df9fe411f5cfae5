/*
 * Implements entitlement checks and bulk add or remove for desktop pools kept in local LDAP.
 * enforceUserEntitlementExists checks POOL_VIEW, loads the pool's entitlement entry by desktop CN
 * and faults if the user's SID is not among its members. createOrDeleteEntitlements first resolves
 * every SID to a summary view, from AD on create and from local LDAP on delete. It then checks
 * POOL_ENTITLE and the cloud-managed rules, works out which SIDs actually change, writes the new
 * member set in a single write, refreshes local FSP data on create, and reports SIDs already in
 * the requested state as a PartialFailureFault. A finally block sends an added, deleted or failed
 * event for each requested SID, whatever the outcome.
 */
package com.vmware.vdi.vlsi.server.users.entitlement;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.dal.util.HashChangeTrackingSet;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.UserEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.resources.DesktopEntityDefinition;
import com.vmware.vdi.vlsi.server.users.ADUserOrGroupManager;
import com.vmware.vdi.vlsi.server.users.ADUtil;
import com.vmware.vdi.vlsi.server.users.UnauthenticatedAccessUserManager;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalDesktopUserEntitlementHandler extends
      ResourceUserEntitlementHandler<DesktopId> {

   static final Logger log = Logger
         .getLogger(LocalDesktopUserEntitlementHandler.class);
   static final ViewAPIEventLogger events = new ViewAPIEventLogger();

   public LocalDesktopUserEntitlementHandler() {
      // Passes DesktopId as the resource kind and true as the transactional flag, which getKind
      // and isTransactional then return.
      super(DesktopId.class, true);
   }

   /**
    * Faults with entity-not-found on the desktop id when the entitlement entry is missing, and on
    * the user entitlement id when the SID is absent; a null member set counts as having no
    * members.
    */
   @Override
   public void enforceUserEntitlementExists(ViewAPIContext apiCtx,
         UserOrGroupId userId, DesktopId resourceId) {
      UserOrGroupIdX userIdX = new UserOrGroupIdX(userId);
      String userSid = userIdX.getInternalId();
      DesktopIdX desktopIdX = new DesktopIdX(resourceId);
      String desktopCN = desktopIdX.getInternalId();

      // The privilege check runs before the lookup, so a caller without POOL_VIEW stops here
      // before any entitlement data is read.
      PermissionUtil.enforceEntityPrivilege(apiCtx, desktopIdX,
            AdminPrivilege.POOL_VIEW,
            "Insufficent privilege to read desktop entitlement");

      DALObjectStore.DALPartialObject po = null;
      try {
         // The desktop CN, taken from the desktop id's internal id, is the key of the entitlement
         // entry.
         po = LocalDesktopEntitlementEntityDefinition.LOCAL_DESKTOP_ENTITLEMENT_ENTITY.getObjectStore(
               apiCtx.getDALContext()).get(desktopCN);
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(desktopIdX,
               "Requested desktop for entitlement does not exist");
      }

      ChangeTrackingSet<String> members = po.get(LocalDesktopEntitlementEntityDefinition.MEMBER_SIDS);
      if (members == null || !members.contains(userSid)) {
         throw FaultUtil.createEntityNotFound(new UserEntitlementIdX(
               desktopIdX, userIdX),
               "Requested desktop entitlement does not exist");
      }
   }

   /**
    * Returns one UserEntitlementId per input SID, in input order and with duplicates kept; if any
    * SID is already in the requested state, the call ends in a PartialFailureFault instead.
    */
   @Override
   public List<UserEntitlementId> createOrDeleteEntitlements(ViewAPIContext apiCtx,
         List<String> userSids, DesktopId resourceId, boolean isCreate)
         throws PartialFailureFault {
      DesktopIdX desktopIdX = new DesktopIdX(resourceId);
      List<UserEntitlementId> retVals = new ArrayList<>(userSids.size());
      Set<String> userSidsToUpdate = new HashSet<>();
      Map<UserOrGroupIdX, ADUserOrGroup.ADUserOrGroupSummaryView> userIdX2SummaryViewMap = new HashMap<>();
      final ADUtil adUtil = new ADUtil(apiCtx);
      String desktopCn = desktopIdX.getInternalId();
      // Stays null unless the entitlement entry is read, so events sent after an early failure
      // carry a null desktop display name.
      String desktopDisplayName = null;
      // Set only after the member update has finished; the finally block uses it to mark every SID
      // as failed when anything before that point throws.
      boolean success = false;
      try {
         // Convert userSids to XIds first to validate
         for (String sid : userSids) {
            UserOrGroupIdX userOrGroupIdX = new UserOrGroupIdX(sid);
            ADUserOrGroup.ADUserOrGroupSummaryView adSV;
            // Fetch AD userGroup summary view from AD if adding users
            // to pool and check to see if the user being entitled is
            // not an Unauthenticated Access user. When removing, the
            // summary view is fetched from local LDAP.
            if (isCreate) {
               adSV = adUtil.getUserOrGroupSummaryViewFromAD(
                     userOrGroupIdX);

               UnauthenticatedAccessUserManager alUserManager = new UnauthenticatedAccessUserManager(
                     apiCtx);
               // Rejecting one SID aborts the whole batch, and the message uses that user's AD
               // display name.
               if (alUserManager.isUnaunthenticatedAccessUser(userOrGroupIdX)) {
                  throw FaultUtil.createInvalidRequest(
                        "Unauthenticated Access user %s can not be entitled to desktop pool",
                        adSV.getBase().getDisplayName());
               }
            } else {

               adSV = ADUserOrGroupManager.getUserOrGroupSummaryViewFromLocalLDAP(
                     apiCtx, userOrGroupIdX);

            }
            // The finally block looks up views with ids freshly built from the same SIDs; a SID
            // the loop never reached gets a null display name in its event.
            userIdX2SummaryViewMap.put(userOrGroupIdX, adSV);

         }

         // Entitle privilege is checked only after all SIDs resolve, so a lookup fault for a bad
         // SID surfaces before a permission fault.
         PermissionUtil.enforceEntityPrivilege(apiCtx, desktopIdX,
               AdminPrivilege.POOL_ENTITLE,
               "User does not have permission to %s a local desktop entitlement",
               isCreate ? "create" : "delete");

         DALObjectStore.DALPartialObject po = null;
         try {
            // Pool information comes from the desktop tracker by the pool's DN; when it is null,
            // all cloud-managed checks are skipped.
            PoolInformation poolInfo = DesktopTracker.getInstance()
                  .getPoolInformation(LocalLDAPObjectStoreFactories.POOL.getDN(desktopCn));
            if (poolInfo != null) {
               // Only Non-multiple session pool type should have this check.
               if (!poolInfo.getPoolType().areMultipleSessionsSupported()) {
                  DALObjectStore desktopPoolStore = LocalLDAPObjectStoreFactories.POOL
                        .createObjectStore(apiCtx.getDALContext(), AttrDefn.asList(DesktopEntityDefinition.CLOUD_MANAGED));
                  DALObjectStore.DALPartialObject desktopPo = desktopPoolStore.get(desktopCn);
                  // A cloud admin session may neither add nor remove entitlements on a pool that
                  // is not cloud managed. Other sessions are blocked only from adding to a cloud
                  // managed pool, so removing is allowed. Pool types that support multiple
                  // sessions skip both rules.
                  if (apiCtx.isCloudAdminSession()) {
                     if (desktopPo.get(DesktopEntityDefinition.CLOUD_MANAGED) == false) {
                        throw FaultUtil.createInvalidRequest(
                              "%s non-cloud managed desktop pool from cloud session",
                              isCreate ? "User cannot be entitled to"
                                    : "User entitlement cannot be removed from");
                     }

                  } else {
                     if (isCreate) {
                        if (desktopPo.get(DesktopEntityDefinition.CLOUD_MANAGED) == true) {
                           throw FaultUtil.createInvalidRequest(
                                 "User cannot be entitled to cloud managed desktop pool from non-cloud session");
                        }
                     }
                  }
               }
            }

            DALObjectStore localDesktopEntStore = LocalDesktopEntitlementEntityDefinition.LOCAL_DESKTOP_ENTITLEMENT_ENTITY
                  .getObjectStore(apiCtx.getDALContext());
            // Fetches only the member set and the display name; this partial object is the one
            // written back below.
            po = localDesktopEntStore.get(desktopCn, AttrDefn.asList(new AttrDefn[]
                  {
               LocalDesktopEntitlementEntityDefinition.MEMBER_SIDS, LocalDesktopEntitlementEntityDefinition.DESKTOP_DISPLAY_NAME
            }));
            desktopDisplayName = po.get(LocalDesktopEntitlementEntityDefinition.DESKTOP_DISPLAY_NAME);
         } catch (ObjectNotFound e) {
            // ObjectNotFound from either the pool lookup or the entitlement lookup maps to a
            // DESKTOP_NOT_FOUND fault on the desktop id.
            throw FaultUtil.createEntityNotFoundWithErrorCode(
                  ErrorCodes.ERROR_CODES.DESKTOP_NOT_FOUND.name(), desktopIdX,
                  "Requested desktop does not exist or does not support user entitlement",
                  new Object[0]);
         }

         ChangeTrackingSet<String> members = po.get(LocalDesktopEntitlementEntityDefinition.MEMBER_SIDS);
         // An entry with no members yields null; substituting an empty set lets a first add go
         // through the normal path.
         if (members == null) {
            members = new HashChangeTrackingSet<String>();
         }

         // Calculate members and members to update
         for (String sid : userSids) {
            // Worked example on create: with members {A} and input [A, B, B], userSidsToUpdate
            // becomes {B} and retVals holds ids for A, B, B. On delete, the same input gives {A}.
            boolean containsAlready = members.contains(sid);
            if ((isCreate && !containsAlready)
                  || (!isCreate && containsAlready)) {
               userSidsToUpdate.add(sid);
            }
            retVals.add(new UserEntitlementIdX(desktopIdX, new UserOrGroupIdX(
                  sid)));
         }
         // Nothing is written when every SID is already in the requested state, yet success is
         // still set; those SIDs then get failed events only because they are not in
         // userSidsToUpdate.
         if (!userSidsToUpdate.isEmpty()) {
            if (isCreate) {
               members.addAll(userSidsToUpdate);
            } else {
               members.removeAll(userSidsToUpdate);
            }

            // Update members
            po.set(LocalDesktopEntitlementEntityDefinition.MEMBER_SIDS, members);
            // One write covers the whole batch; if it throws, success stays false and every SID
            // gets a failed event.
            po.write();
         }
         success = true;

         // Update user entitlement list fields
         if (isCreate) {
            for (UserOrGroupIdX userOrGroupIdX : userIdX2SummaryViewMap.keySet()) {
               // Fetch and update user's fsp_x fields in LDAP; failures are
               // only logged.
               try {
                  // Runs after success is set, so a failing refresh leaves the members written and
                  // the events still reported as added.
                  adUtil.updateLocalFSP(userOrGroupIdX);
               } catch (Exception e) {
                  log.error(
                        "Unable to update FSP for " + userOrGroupIdX.getInternalId() + " in local LDAP", e);
               }
            }
         }

         // Collect results
         int failures = 0;
         List<Object> errorAndSuccessVals = new ArrayList<>(userSids.size());
         // Result slots follow input order. An unchanged SID becomes an already-exists fault on
         // create or a not-found fault on delete. A changed SID becomes its id on create and null
         // on delete. With the create example above, the slots are [fault, id, id] and failures is
         // 1.
         for (int i = 0; i < userSids.size(); i++) {
            UserEntitlementId retVal = retVals.get(i);
            if (!userSidsToUpdate.contains(userSids.get(i))) {
               // Member already added or already deleted
               ++failures;
               if (isCreate) {
                  errorAndSuccessVals.add(FaultUtil.createEntityAlreadyExists(
                        retVal,
                        "UserEntitlement already exists"));
               } else {
                  errorAndSuccessVals.add(FaultUtil.createEntityNotFound(retVal,
                        "UserEntitlement not found"));
               }
            } else {
               errorAndSuccessVals.add(isCreate ? retVal : null);
            }
         }
         if (failures > 0) {
            // The success count is the total number of slots minus failures, 2 in the example. The
            // members have already been written, so this fault reports a partly applied batch, not
            // a rollback.
            throw FaultUtil.createPartialFailureFault(
                  errorAndSuccessVals.size() - failures, errorAndSuccessVals,
                  "Some of the specified user entitlements may have been %s prior this request",
                  isCreate ? "created" : "deleted");
         }
      } finally {
         // Runs on every path, including faults thrown above, and sends one event per requested
         // SID, duplicates included.
         Map<EventAttribute, String> commonAttrs = events
               .getDesktopAttributes(desktopIdX, desktopDisplayName);

         // TODO: send an event only for what is actually updated instead of trying
         // all userSids.
         for (String sid : userSids) {
            ADUserOrGroup.ADUserOrGroupSummaryView sv = userIdX2SummaryViewMap.get(new UserOrGroupIdX(sid));
            String userDisplayName = (sv == null) ? null : sv.getBase().getDisplayName();
            // The same attribute map is reused for every SID; both entitlement keys are
            // overwritten before each send.
            commonAttrs.put(EventAttribute.PROP_ENTITLEMENT_SID, sid);
            commonAttrs.put(EventAttribute.PROP_ENTITLEMENT_DISPLAY, userDisplayName);
            // A SID counts as succeeded only if the write completed and the SID was in
            // userSidsToUpdate; for [A, B, B] on create, B gets two added events.
            if (!success || !userSidsToUpdate.contains(sid)) {
               events.createAndSend(
                     isCreate ? EventType.VLSI_DESKTOP_USER_ENTITLEMENT_ADD_FAILED
                           : EventType.VLSI_DESKTOP_USER_ENTITLEMENT_DELETE_FAILED,
                     apiCtx,
                     commonAttrs);
            } else {
               events.createAndSend(
                     isCreate ? EventType.VLSI_DESKTOP_USER_ENTITLEMENT_ADDED
                           : EventType.VLSI_DESKTOP_USER_ENTITLEMENT_DELETED,
                     apiCtx,
                     commonAttrs);
            }
         }
      }
      // Reached only when every input SID was changed.
      return retVals;
   }

}
