/*
 * Adds or removes a user or group's assignment to a global application entitlement held in
 * federated global LDAP, and checks whether such an assignment exists. Both operations first
 * enforce a federated LDAP privilege and require pod federation to be initialized, then look up
 * existing assignments through GlobalAssignmentUtil keyed by the entitlement's internal id and the
 * user SID. A create adds one assignment and refreshes global FSPs for the user. A delete removes
 * every matching assignment, and first clears dependent home-site overrides when the entitlement
 * has the from-home flag set. Every create or delete attempt, successful or not, ends by sending
 * an added, deleted or failed event.
 */
package com.vmware.vdi.vlsi.server.users.entitlement;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.UserEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalAssignmentUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition;
import com.vmware.vdi.vlsi.server.users.ADUserOrGroupManager;
import com.vmware.vdi.vlsi.server.users.ADUtil;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.Collections;
import java.util.List;

/**
 * User entitlement handler for global application entitlements.
 */
public class GlobalApplicationEntitlementUserEntitlementHandler extends
      ResourceUserEntitlementHandler<GlobalApplicationEntitlementId> {
   static final Logger log = Logger.getLogger(GlobalApplicationEntitlementUserEntitlementHandler.class);
   /**
    * This event logger is shared by all instances. It is used only in the finally block of
    * createOrDeleteEntitlement.
    */
   static final ViewAPIEventLogger events;
   static {
      events = new ViewAPIEventLogger();
   }
   
   public GlobalApplicationEntitlementUserEntitlementHandler() {
      super(GlobalApplicationEntitlementId.class, false);
   }

   /**
    * The view check passes a null resource, so it is not scoped to the requested entitlement. The
    * method returns normally when at least one assignment exists and otherwise throws
    * entity-not-found for the combined entitlement and user id.
    */
   @Override
   public void enforceUserEntitlementExists(ViewAPIContext apiCtx,
         UserOrGroupId userId, GlobalApplicationEntitlementId resourceId) {
      // permissions
      FederationUtil.enforcePermission(apiCtx, null, AdminPrivilege.FEDERATED_LDAP_VIEW, "Insufficient privilege to read global application entitlement user entitlements");
      // federation check
      FederationUtil.enforcePodFederationInitialized();

      UserOrGroupIdX userIdX = new UserOrGroupIdX(userId);
      // The internal id of the user or group is the SID that assignments are looked up by.
      String userSid = userIdX.getInternalId();
      
      // The user must have an assignment to the global application entitlement
      GlobalApplicationEntitlementIdX gaeIdX = new GlobalApplicationEntitlementIdX(resourceId);
      List<DALPartialObject> assignmentPos = GlobalAssignmentUtil.getGlobalAssignmentForGeAndUser(apiCtx, gaeIdX.getInternalId(), userSid);
      if (assignmentPos.size() == 0) {
         throw FaultUtil.createEntityNotFound(new UserEntitlementIdX(gaeIdX, userIdX), "Requested global application entitlement does not exist");
      }
   }

   /**
    * Returns the combined entitlement and user id on success and throws a fault on any rejection.
    * Because the event is sent from finally, a fault from any step, including the user lookup
    * before the permission check, produces a failed event.
    */
   @Override
   public UserEntitlementId createOrDeleteEntitlement(ViewAPIContext apiCtx, String userSid, GlobalApplicationEntitlementId resourceId, boolean isCreate) {
      UserOrGroupIdX userIdX = new UserOrGroupIdX(userSid);
      // This flag is set only just before the return. The finally block reads it to choose between
      // the success and failure event types.
      boolean success = false;
      // This stays null if the user lookup throws. The event then records an empty display name
      // instead of dereferencing null.
      ADUserOrGroup.ADUserOrGroupSummaryView userSummaryView = null;
      String gaeDisplayName = null;
      try{
         if (isCreate) {
            ADUtil adUtil = new ADUtil(apiCtx);
            userSummaryView = adUtil.getUserOrGroupSummaryViewFromAD(userIdX);
         } else {
            // For delete, we should get it from global ldap.
            userSummaryView = ADUserOrGroupManager.getUserOrGroupSummaryViewFromGlobalLDAP(apiCtx, userIdX);
         }
         
         // permissions
         FederationUtil.enforcePermission(apiCtx, resourceId, AdminPrivilege.FEDERATED_LDAP_MANAGE, "Insufficient privilege to modify Global Application Entitlement User Entitlement");
         // federation check
         FederationUtil.enforcePodFederationInitialized();
         
         GlobalApplicationEntitlementIdX gaeIdX = new GlobalApplicationEntitlementIdX(resourceId);
         UserEntitlementIdX retVal = new UserEntitlementIdX(gaeIdX, userIdX);
         String gaeCn = gaeIdX.getInternalId();
         // The DN is needed only to create a new assignment. Deletion works from the object ids of
         // the assignments it finds instead.
         String gaeDn = GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT.getDN(gaeCn);
         boolean isFromHomeSiteEnabled = false;
         DALObjectStore gaeStore = GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF
               .getObjectStore(apiCtx.getDALContext());
         try {
            // This fetches only the display name and the from-home flag. The name appears in fault
            // messages and the event; the flag decides whether home-site overrides are cleaned up
            // on delete.
            DALPartialObject gePo = gaeStore.get(gaeCn, AttrDefn.asList(
                  GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_DISPLAYNAME,
                  GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_FROMHOME
                  ));
            gaeDisplayName = gePo.get(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_DISPLAYNAME);
            isFromHomeSiteEnabled = gePo.get(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_FROMHOME);
         } catch (ObjectNotFound e) {
            // On delete, a missing entitlement is tolerated. The display name stays null and the
            // from-home flag false, so orphaned assignments can still be removed, but no override
            // cleanup runs.
            if (isCreate) {
               throw FaultUtil.createEntityNotFound(gaeIdX, "Requested global entitlement does not exist");
            }
         }
         // is it a backup GAE?
         if (gaeStore.countWithFilter(AttrFilter.Equals(
               GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_BACKUP_GE_ID, gaeIdX)) > 0) {
            throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.BACKUP_GAE_CANNOT_BE_ENTITLED.name(),
               "Backup GAE cannot be entitled");
         }
         List<DALPartialObject> assignmentPos = GlobalAssignmentUtil.getGlobalAssignmentForGeAndUser(apiCtx, gaeCn, userSid);
         if (isCreate) {
            // create entitlement
            if (! assignmentPos.isEmpty()) {
               // Create refuses to add a duplicate. If even one assignment exists for this SID and
               // entitlement, the operation fails with already-exists and sends an add-failed
               // event.
               throw FaultUtil.createEntityAlreadyExists(retVal, 
                  "User entitlement of %s to global application entitlement %s already exists",
                  userSummaryView.getBase().getDisplayName(), gaeDisplayName);
            }
            GlobalAssignmentUtil.createGlobalAssignmentForGeAndUser(apiCtx.getDALContext(), gaeDn, userSid);
   
         } else {
            // delete entitlement
            if (assignmentPos.isEmpty()) {
               throw FaultUtil.createEntityNotFound(retVal, 
                  "User entitlement of %s to global application entitlement %s does not exist",
                  userSummaryView.getBase().getDisplayName(), gaeDisplayName);
            }
            
            if (isFromHomeSiteEnabled) {
               // Overrides must be removed before the assignments they depend on. The group flag
               // from the summary view is passed along to that cleanup.
               GlobalEntitlementUserEntitlementHandler.deleteDependentHomeSiteOverridesOfUserAndGE(apiCtx, gaeCn, userSid, userSummaryView.getBase().isGroup());   
            }

            DALObjectStore objectStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(apiCtx.getDALContext());

            // Every matching assignment is deleted, not just the first. If two assignments were
            // found, both are removed.
            for (DALPartialObject assignmentPo : assignmentPos) {
               objectStore.delete(assignmentPo.getObjectId());
            }
         }
         if (isCreate) {
            try {
               // A failure here is logged and swallowed. The assignment has already been written,
               // so the create still counts as successful.
               ADUserOrGroupManager.updateGlobalFSPs(apiCtx, Collections.singletonList(userSummaryView));
            } catch (Exception e) {
               log.error("Unable to update FSPs in global LDAP", e);
            }
         }
      
         success = true;
         return retVal;
      } finally {
         // For example, a delete that finds no assignment throws entity-not-found, success stays
         // false, and the event sent is GAE user entitlement delete failed.
         Event e;
         if (success) {
            e = events.create(isCreate ? EventType.VLSI_GAE_USER_ENTITLEMENT_ADDED : EventType.VLSI_GAE_USER_ENTITLEMENT_DELETED, apiCtx);
         } else {
            e = events.create(isCreate ? EventType.VLSI_GAE_USER_ENTITLEMENT_ADD_FAILED : EventType.VLSI_GAE_USER_ENTITLEMENT_DELETE_FAILED, apiCtx);
         }
         e.put(EventAttribute.PROP_ENTITLEMENT_SID, userSid);
         e.put(EventAttribute.PROP_ENTITLEMENT_DISPLAY, userSummaryView == null ? "" : userSummaryView.getBase().getDisplayName());
         // This may be null if the operation failed before the entitlement was read, or if the
         // entitlement was missing on delete.
         e.put(EventAttribute.PROP_GE_NAME, gaeDisplayName);
         events.send(e);     
      }
   }

}
