/*
 * Checks, adds and removes the user or group SIDs entitled to a URL redirection setting, stored as
 * a member-SID set on the setting's DAL object. Both operations first look the setting up in the
 * local URL redirection store. If it is not found there, they fall back to the global store, which
 * requires pod federation to be initialized and the federated LDAP manage privilege. A batch
 * create or delete works out which SIDs actually change, writes the member set once and refreshes
 * FSP entries in local LDAP on create. SIDs that needed no change are reported as a partial
 * failure, and one event per SID is sent from a finally block whatever the outcome.
 */
package com.vmware.vdi.vlsi.server.users.entitlement;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.dal.util.HashChangeTrackingSet;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.URLRedirectionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.URLRedirectionIdX;
import com.vmware.vdi.vlsi.server.entity.UserEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.infrastructure.URLRedirectionEntityDefinition;
import com.vmware.vdi.vlsi.server.users.ADUserOrGroupManager;
import com.vmware.vdi.vlsi.server.users.ADUtil;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Parent kind : URLRedirection
 * Relationship: Owner-ship
 */
public class URLRedirectionUserEntitlementHandler extends ResourceUserEntitlementHandler<URLRedirectionId> {

   public URLRedirectionUserEntitlementHandler() {
      super(URLRedirectionId.class, true);
   }

   static final Logger log = Logger.getLogger(URLRedirectionUserEntitlementHandler.class);
   static final ViewAPIEventLogger events = new ViewAPIEventLogger();

   /**
    * Returns normally only when the user's SID is in the setting's member set. It throws
    * entity-not-found for the setting when neither store yields it, and for the entitlement when
    * the member set is null or lacks the SID. GLOBAL_CONFIG_VIEW is enforced before any lookup.
    */
   @Override
   public void enforceUserEntitlementExists(ViewAPIContext apiCtx,
                                            UserOrGroupId userId,
                                            URLRedirectionId resourceId) {
      UserOrGroupIdX userIdX = new UserOrGroupIdX(userId);
      String userSid = userIdX.getInternalId();
      URLRedirectionIdX UrIdX = new URLRedirectionIdX(resourceId);
      String guid = UrIdX.getInternalId();
      
      PermissionUtil.enforcePrivilege(apiCtx, AdminPrivilege.GLOBAL_CONFIG_VIEW,
         "Insufficient privilege to read URL Redirection Entitlement");

      DALObjectStore.DALPartialObject po = null;
      // Marks whether the local lookup succeeded, so the global store is tried only after
      // ObjectNotFound; any other exception from the local lookup propagates unchanged.
      Boolean isFound = false;
      ChangeTrackingSet<String> members = null;
      try {
         DALObjectStore objStore = URLRedirectionEntityDefinition.URL_REDIRECTION_ENTITY.getObjectStore(apiCtx.getDALContext());
         po = objStore.get(guid);
         members =  (ChangeTrackingSet<String>)po.get(URLRedirectionEntityDefinition.MEMBER_SIDS);
         isFound = true;
      } catch (ObjectNotFound e) {
         // Intentionally ignored since we want to try federation based query next
      }
      if (!isFound) {
         try {
            FederationUtil.enforcePodFederationInitialized();
            FederationUtil.enforcePermission(apiCtx, null,
                  AdminPrivilege.FEDERATED_LDAP_MANAGE);
            DALObjectStore objStore = URLRedirectionEntityDefinition.URL_REDIRECTION_GLOBAL_ENTITY.getObjectStore(apiCtx.getDALContext());
            po = objStore.get(guid);
            members =  (ChangeTrackingSet<String>)po.get(URLRedirectionEntityDefinition.MEMBER_SIDS);
         } catch (Exception e) {
            throw FaultUtil.createEntityNotFound(UrIdX,
                  "Requested URLRedirection setting does not exist");
         }
      }

      // Example: members {S1, S2} and userSid S3 throws not-found for the entitlement id built
      // from (setting, S3); userSid S1 returns.
      if (members != null && members.contains(userSid)) {
         return;
      } else {
         throw FaultUtil.createEntityNotFound(new UserEntitlementIdX(UrIdX, userIdX),
               "Requested URLRedirection entitlement does not exist");
      }
   }

   /**
    * Adds (create) or removes (delete) many SIDs on one setting with a single write, and returns
    * one entitlement id per input SID in input order. It throws PartialFailureFault when any SID
    * was already in the requested state, after the write has already happened.
    */
   @Override
   public List<UserEntitlementId> createOrDeleteEntitlements(ViewAPIContext apiCtx,
                                                             List<String> userSids,
                                                             URLRedirectionId resourceId,
                                                             boolean isCreate)
      throws PartialFailureFault {
      URLRedirectionIdX urIdX = new URLRedirectionIdX(resourceId);
      List<UserEntitlementId> retVals = new ArrayList<>(userSids.size());
      Set<String> userSidsToUpdate = new HashSet<>();
      // Filled with one summary per input SID; the finally block looks each one up again with a
      // freshly built id for the same SID to get display names for events.
      Map<UserOrGroupIdX, ADUserOrGroup.ADUserOrGroupSummaryView> userIdX2SummaryViewMap = new HashMap<>();
      ADUserOrGroup.ADUserOrGroupSummaryView userSummaryView = null;
      ADUtil adUtil = new ADUtil(apiCtx);
      String displayName = null;
      // Stays false until the member set has been written or found to need no write; the finally
      // block uses it to pick success or failure events, so an exception before that point yields
      // failure events for every SID.
      boolean success = false;
      try {
         // Get the FSP info.
         for (String sid : userSids) {
            UserOrGroupIdX userOrGroupIdX = new UserOrGroupIdX(sid);
            
            // Create reads the summary from AD and delete reads it from local LDAP; an exception
            // here aborts the batch before any store access.
            if(isCreate) {
               userSummaryView = adUtil.getUserOrGroupSummaryViewFromAD(userOrGroupIdX);
            }
            else {
               userSummaryView = ADUserOrGroupManager.getUserOrGroupSummaryViewFromLocalLDAP(
                  apiCtx, userOrGroupIdX);
            }
            userIdX2SummaryViewMap.put(userOrGroupIdX, userSummaryView);
         }
         DALObjectStore.DALPartialObject po = null;
         try {
            DALObjectStore objectStore = URLRedirectionEntityDefinition.URL_REDIRECTION_ENTITY
               .getObjectStore(apiCtx.getDALContext());
            po = objectStore.get(urIdX.getInternalId(), AttrDefn.asList(
               URLRedirectionEntityDefinition.MEMBER_SIDS,
               URLRedirectionEntityDefinition.BASE_DISPLAY_NAME));
         	// Read again after the try, so the display name is also set when the object came from
         	// the global store; if both lookups fail it stays null for the events.
         	displayName =  (String) po.get(URLRedirectionEntityDefinition.BASE_DISPLAY_NAME);
         } catch (ObjectNotFound e) {
            // Intentionally ignored since we want to try federation based query next
            try {
               FederationUtil.enforcePodFederationInitialized();
               FederationUtil.enforcePermission(apiCtx, null, AdminPrivilege.FEDERATED_LDAP_MANAGE);
               DALObjectStore objectStore = URLRedirectionEntityDefinition.URL_REDIRECTION_GLOBAL_ENTITY
                  .getObjectStore(apiCtx.getDALContext());
               po = objectStore.get(urIdX.getInternalId(), AttrDefn.asList(
                  URLRedirectionEntityDefinition.MEMBER_SIDS,
                  URLRedirectionEntityDefinition.BASE_DISPLAY_NAME));
            } catch (Exception ex) {
               // Thrown from inside the catch; the outer finally still emits failure events, with
               // a null setting display name.
               throw FaultUtil.createEntityNotFound(urIdX,
                  "Requested URLRedirection does not exist");
            }
         }
         displayName =  (String) po.get(URLRedirectionEntityDefinition.BASE_DISPLAY_NAME);
         ChangeTrackingSet<String> members = (ChangeTrackingSet<String>)po.get(URLRedirectionEntityDefinition.MEMBER_SIDS);
         if (members == null) {
            // An empty tracking set lets contains, addAll and removeAll work when the setting has
            // no member attribute yet.
            members = new HashChangeTrackingSet<>();
         }
         for (String sid : userSids) {
            boolean containsAlready = members.contains(sid);
            // A SID is queued only when the operation changes something: create and absent, or
            // delete and present. Duplicate input SIDs collapse in the set. Example: members {A}
            // and create [A, B] gives update set {B} and return values [(r,A), (r,B)].
            if (isCreate && !containsAlready ||
               (!isCreate && containsAlready)) {
               userSidsToUpdate.add(sid);
            }
            // Populate result even if no update happens
            retVals.add(new UserEntitlementIdX(urIdX, new UserOrGroupIdX(sid)));
         }
         // Nothing is written when no SID changes state.
         if (!userSidsToUpdate.isEmpty()) {
            if (isCreate) {
               members.addAll(userSidsToUpdate);
            } else {
               members.removeAll(userSidsToUpdate);
            }
            po.set(URLRedirectionEntityDefinition.MEMBER_SIDS, members);
            po.write();
         }
         success = true;
         // Update to FSP on creating entitlements.
         if(isCreate) {
            for (UserOrGroupIdX userOrGroupIdX : userIdX2SummaryViewMap.keySet()) {
               try {
                  adUtil.updateLocalFSP(userOrGroupIdX);
               } catch (Exception e) {
                  log.error("Unable to update FSP for " + userOrGroupIdX.getInternalId()
                     + " in local LDAP", e);
               }
            }
         }
         // Builds a result list aligned index-for-index with userSids. On create each entry is the
         // id or an EntityAlreadyExists fault; on delete it is null or an EntityNotFound fault.
         // Continuing the example: [AlreadyExists(r,A), (r,B)] with failures = 1.
         int failures = 0;
         List<Object> errorAndSuccessVals = new ArrayList<>(userSids.size());
         for (int i = 0; i < userSids.size(); i++) {
            UserEntitlementId retVal = retVals.get(i);
            if (!userSidsToUpdate.contains(userSids.get(i))) {
               ++failures;
               if (isCreate) {
                  errorAndSuccessVals.add(FaultUtil.createEntityAlreadyExists(retVal,
                        "UserEntitlement already exists"));
               } else {
                  errorAndSuccessVals.add(FaultUtil.createEntityNotFound(retVal,
                        "UserEntitlement not found"));
               }
            } else {
               errorAndSuccessVals.add(isCreate ? retVal : null);
            }
         }
         // The success count is the list size minus failures: 2 - 1 = 1 in the example. success is
         // already true here, so changed SIDs still get success events.
         if (failures > 0) {
            throw FaultUtil.createPartialFailureFault(errorAndSuccessVals.size() - failures,
                  errorAndSuccessVals,
                  "Some of the specified user entitlements may have been %s " + "prior this request",
                  (isCreate) ? "created" : "deleted");
         }
         return retVals;
      } finally {
         // Sends one event per input SID, duplicates included. A success event goes out only when
         // the write path completed and the SID changed; unchanged SIDs and every SID after an
         // earlier exception get the add-failed or delete-failed event.
         for (String sid : userSids) {

            ADUserOrGroup.ADUserOrGroupSummaryView sv = userIdX2SummaryViewMap.get(new UserOrGroupIdX(sid));
            // sv is null when the summary loop failed before reaching this SID, and the user
            // display name is then null.
            String userDisplayName = sv == null ? null : sv.getBase().getDisplayName();

            Event e;
            if (success && userSidsToUpdate.contains(sid)) {
               e = events.create(isCreate ? EventType.VLSI_URL_REDIRECTION_USER_ENTITLEMENT_ADDED
                     : EventType.VLSI_URL_REDIRECTION_USER_ENTITLEMENT_DELETED, apiCtx);
            } else {
               e = events.create(isCreate ? EventType.VLSI_URL_REDIRECTION_USER_ENTITLEMENT_ADD_FAILED
                     : EventType.VLSI_URL_REDIRECTION_USER_ENTITLEMENT_DELETE_FAILED, apiCtx);
            }
            
            e.put(EventAttribute.PROP_ENTITLEMENT_SID, sid);
            e.put(EventAttribute.PROP_ENTITLEMENT_DISPLAY, userDisplayName);
            e.put(EventAttribute.PROP_URL_REDIRECTION_DISPLAY_NAME, displayName);
            events.send(e);
         }
      }
   }
}
