/*
 * Checks, adds and removes the entitlement of a user or group to a global application entitlement,
 * stored as assignment records in global LDAP. enforceUserEntitlementExists checks read privilege
 * and pod federation, then looks up assignments by entitlement id and user SID and faults if there
 * are none. createOrDeleteEntitlement resolves the user's summary, checks manage privilege and
 * federation, and reads the entitlement's display name and home-site flag. It then rejects any
 * entitlement that another one names as its backup, and finally adds one assignment or deletes
 * every matching one. Every outcome of createOrDeleteEntitlement, success or fault, is reported as
 * an audit event from its finally block.
 */
package com.solbevo.vdi.vlsi.server.users.entitlement;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.solbevo.vdi.vlsi.server.entity.UserEntitlementIdX;
import com.solbevo.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.solbevo.vdi.vlsi.server.federation.FederationUtil;
import com.solbevo.vdi.vlsi.server.federation.GlobalAssignmentUtil;
import com.solbevo.vdi.vlsi.server.federation.GlobalDataEntityDefinition;
import com.solbevo.vdi.vlsi.server.users.ADUserOrGroupManager;
import com.solbevo.vdi.vlsi.server.users.ADUtil;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.Collections;
import java.util.List;

public class GlobalApplicationEntitlementUserEntitlementHandler
      extends ResourceUserEntitlementHandler<GlobalApplicationEntitlementId> {

   static final Logger log = Logger.getLogger(
         GlobalApplicationEntitlementUserEntitlementHandler.class);
   /**
    * The event logger is static and shared by all instances; each call creates and sends its own
    * event.
    */
   static final ViewAPIEventLogger events = new ViewAPIEventLogger();

   public GlobalApplicationEntitlementUserEntitlementHandler() {
      // Note: authorization also performed in enforceUserEntitlementExists and createOrDeleteEntitlement overrides
      super(GlobalApplicationEntitlementId.class,
            false);
   }

   /**
    * Returns normally only when at least one assignment record matches; the privilege check passes
    * a null resource, while the manage check below passes resourceId.
    */
   @Override
   public void enforceUserEntitlementExists(ViewAPIContext apiCtx,
            UserOrGroupId userId,
            GlobalApplicationEntitlementId resourceId) {
      // make sure global application entitlements are enabled
      FederationUtil.enforcePermission(apiCtx, null, AdminPrivilege.FEDERATED_LDAP_VIEW, "Insufficient privilege to read global application entitlement user entitlements");
      // Federation must be initialized before any global LDAP lookup is attempted.
      FederationUtil.enforcePodFederationInitialized();

      // The internal id of the user id is the SID used as the assignment lookup key.
      UserOrGroupIdX userIdX = new UserOrGroupIdX(userId);
      String userSid = userIdX.getInternalId();

      GlobalApplicationEntitlementIdX gaeIdX =
            new GlobalApplicationEntitlementIdX(resourceId);

      // An empty result, for example no record for this SID under this entitlement, raises
      // EntityNotFound whose id combines the entitlement id and the user id.
      if (GlobalAssignmentUtil.getGlobalAssignmentForGeAndUser(apiCtx,
            gaeIdX.getInternalId(),
            userSid).size() == 0) {
         throw FaultUtil.createEntityNotFound(new UserEntitlementIdX(gaeIdX,
                  userIdX),
               "Requested global application entitlement does not exist");
      }
   }

   @Override
   public UserEntitlementId createOrDeleteEntitlement(ViewAPIContext apiCtx,
            String userSid,
            GlobalApplicationEntitlementId resourceId,
            boolean isCreate) {

      // Here the user arrives as a bare SID string and is wrapped so that it can form the returned
      // id.
      UserOrGroupIdX userIdX = new UserOrGroupIdX(userSid);

      // These are declared outside the try so that the finally block can report them; either may
      // still be null when a fault occurs early.
      ADUserOrGroup.ADUserOrGroupSummaryView userSummaryView = null;
      String gaeDisplayName = null;
      boolean success = false;

      try {
         // Creation reads the user summary from AD, while deletion reads it from global LDAP; both
         // happen before the privilege check, so a failed lookup still produces a failed event.
         if (isCreate) {
            ADUtil adUtil = new ADUtil(apiCtx);
            userSummaryView = adUtil.getUserOrGroupSummaryViewFromAD(userIdX);
         } else {
            userSummaryView = ADUserOrGroupManager.getUserOrGroupSummaryViewFromGlobalLDAP(apiCtx,
                     userIdX);
         }

         // make sure global application entitlements are enabled
         FederationUtil.enforcePermission(apiCtx, resourceId, AdminPrivilege.FEDERATED_LDAP_MANAGE, "Insufficient privilege to modify Global Application Entitlement User Entitlement");
         FederationUtil.enforcePodFederationInitialized();

         GlobalApplicationEntitlementIdX gaeIdX =
               new GlobalApplicationEntitlementIdX(resourceId);

         // The result id is built before any lookup, so the exists and not-found faults below can
         // name it.
         UserEntitlementIdX retVal     = new UserEntitlementIdX(gaeIdX, userIdX);
         String             gaeCn      = gaeIdX.getInternalId();
         // The DN is derived from the entitlement's CN and is used only when a new assignment is
         // created.
         String             gaeDn      = GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT.getDN(gaeCn);

         // This stays false if the entitlement is not found during a delete, so home-site override
         // cleanup is then skipped.
         boolean isFromHomeSiteEnabled = false;

         // Get the display name of the Global Application Entitlement (for auditing purposes) and whether it is enabled from home site
         DALObjectStore gaeStore =
               GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF
                     .getObjectStore(apiCtx.getDALContext());
         try {
            // Only the display name and the home-site flag are fetched, not the whole object.
            DALObjectStore.DALPartialObject gePo = gaeStore.get(gaeCn,
                  AttrDefn.asList(new AttrDefn[] {
                        GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_DISPLAYNAME,
                        GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_FROMHOME}));
            gaeDisplayName = (String) gePo.get(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_DISPLAYNAME);
            isFromHomeSiteEnabled = (Boolean) gePo.get(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_FROMHOME);

         } catch (ObjectNotFound e) {
            // If the GAE does not exist,
            // - on attempts to create, fail w/ entity not found
            // - on deletes, just attempt to remove the assignment
            if (isCreate) {
               // On delete, a missing entitlement is tolerated and processing continues, so
               // orphaned assignments can still be removed.
               throw FaultUtil.createEntityNotFound(gaeIdX,
                  "Requested global entitlement does not exist");
            }
         }

         // This runs for both create and delete; a count of one or more, meaning some entitlement
         // lists this one as its backup, fails the request with the backup error code.
         if (gaeStore.countWithFilter(
               AttrFilter.checkIsEquals(
                     GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_BACKUP_GE_ID,
                     gaeIdX)) > 0) {
            throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.BACKUP_GAE_CANNOT_BE_ENTITLED.name(),
                     "Backup GAE cannot be entitled");
         }

         // The lookup may return several records, and a delete removes all of them.
         List<DALObjectStore.DALPartialObject> assignmentPos = GlobalAssignmentUtil.getGlobalAssignmentForGeAndUser(apiCtx,
               gaeCn, userSid);

         if (isCreate) {
            // Any existing record makes create fail with EntityAlreadyExists, so this path adds at
            // most one assignment.
            if (!assignmentPos.isEmpty()) {
               throw FaultUtil.createEntityAlreadyExists(retVal,
                     "User entitlement of %s to global application entitlement %s already exists",
                     userSummaryView.getBase().getDisplayName(), gaeDisplayName);
            } else {
               GlobalAssignmentUtil.createGlobalAssignmentForGeAndUser(
                  apiCtx.getDALContext(), gaeDn, userSid);
            }
         } else {
            if (assignmentPos.isEmpty()) {
               throw FaultUtil.createEntityNotFound(retVal,
                     "User entitlement of %s to global application entitlement %s does not exist",
                     userSummaryView.getBase().getDisplayName(), gaeDisplayName);
            }

            // Dependent home-site overrides are removed before the assignments themselves, using
            // the group flag from the user summary.
            if (isFromHomeSiteEnabled) {
               // Delete the user force home site overrides, if one exists
               GlobalEntitlementUserEntitlementHandler.deleteDependentHomeSiteOverridesOfUserAndGE(apiCtx, gaeCn,
                     userSid, userSummaryView.getBase().isGroup());
            }

            DALObjectStore objectStore =
                  GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(apiCtx.getDALContext());
            for (DALObjectStore.DALPartialObject assignmentPo : assignmentPos) {
               objectStore.delete(assignmentPo.getObjectId());
            }
         }

         // A failure to update FSPs is only logged, so the create still counts as a success and
         // returns the id.
         if (isCreate) {
            try {
               ADUserOrGroupManager.updateGlobalFSPs(apiCtx,
                     Collections.singletonList(userSummaryView));
            } catch (Exception e) {
               log.error("Unable to update FSPs in global LDAP", e);
            }
         }

         // This is reached only after every step completes; any exception leaves it false.
         success = true;

         return retVal;
      } finally {
         // The event type depends on isCreate and success; for example, a delete that finds no
         // assignment throws EntityNotFound and sends VLSI_GAE_USER_ENTITLEMENT_DELETE_FAILED.
         Event e = null;
         if (success) {
            e = events.create(isCreate ? EventType.VLSI_GAE_USER_ENTITLEMENT_ADDED
                  : EventType.VLSI_GAE_USER_ENTITLEMENT_DELETED, apiCtx);
         } else {
            e = events.create(isCreate ? EventType.VLSI_GAE_USER_ENTITLEMENT_ADD_FAILED
                  : EventType.VLSI_GAE_USER_ENTITLEMENT_DELETE_FAILED, apiCtx);
         }
         e.put(EventAttribute.PROP_ENTITLEMENT_SID, userSid);
         // An empty string stands in for the display name when the user summary was never
         // resolved.
         e.put(EventAttribute.PROP_ENTITLEMENT_DISPLAY,
               (userSummaryView == null ? ""
                     : userSummaryView.getBase().getDisplayName()));
         // The entitlement name may be null if the failure happened before it was read or if the
         // entitlement was not found.
         e.put(EventAttribute.PROP_GE_NAME, gaeDisplayName);
         events.send(e);
      }
   }
}
