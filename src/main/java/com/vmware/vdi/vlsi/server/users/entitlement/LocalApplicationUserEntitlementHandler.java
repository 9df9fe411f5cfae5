/*
 * Checks, adds and removes user or group entitlements to a local application, kept as the
 * MEMBER_SIDS set on the application's DAL record. The existence check requires POOL_VIEW and then
 * tests set membership. A batch create or delete reads each SID's summary, requires POOL_ENTITLE,
 * works out which SIDs actually change, writes the set once, and refreshes FSPs on create. SIDs
 * that did not change are reported together in a partial-failure fault. An event is sent for every
 * requested SID in a finally block.
 */
package com.vmware.vdi.vlsi.server.users.entitlement;

import static com.vmware.vdi.events.enums.EventAttribute.PROP_APPLICATION_DISPLAY_NAME;
import static com.vmware.vdi.events.enums.EventAttribute.PROP_APPLICATION_ID;
import static com.vmware.vdi.events.enums.EventAttribute.PROP_ENTITLEMENT_DISPLAY;
import static com.vmware.vdi.events.enums.EventAttribute.PROP_ENTITLEMENT_SID;
import static com.vmware.vdi.events.enums.EventAttribute.PROP_VIEW_API_APPLICATION_ID;
import static com.vmware.vdi.vlsi.server.resources.ApplicationEntityDefinition.BASE_DISPLAY_NAME;
import static com.vmware.vdi.vlsi.server.resources.ApplicationEntityDefinition.MEMBER_SIDS;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.dal.util.HashChangeTrackingSet;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup.ADUserOrGroupSummaryView;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.entity.UserEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.resources.ApplicationEntityDefinition;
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

public class LocalApplicationUserEntitlementHandler extends ResourceUserEntitlementHandler<ApplicationId> {
  static final Logger log = Logger.getLogger(LocalApplicationUserEntitlementHandler.class);
  static final ViewAPIEventLogger events = new ViewAPIEventLogger();

  public LocalApplicationUserEntitlementHandler() {
    super(ApplicationId.class, true);
  }

  @Override
  public void enforceUserEntitlementExists(ViewAPIContext apiCtx, UserOrGroupId userId, ApplicationId resourceId) {
    UserOrGroupIdX userIdX = new UserOrGroupIdX(userId);
    String userSid = userIdX.getInternalId();
    ApplicationIdX appIdX = new ApplicationIdX(resourceId);
    String appCn = appIdX.getInternalId();

    // The privilege is checked before the application is read, so a caller without it gets a
    // privilege fault even when the application is missing.
    PermissionUtil.enforceEntityPrivilege(apiCtx, appIdX, AdminPrivilege.POOL_VIEW, "Insufficent privilege to read application entitlement");

    DALPartialObject po;
    try {
      po = ApplicationEntityDefinition.APPLICATION_ENTITY.getObjectStore(apiCtx.getDALContext()).get(appCn);
    } catch (ObjectNotFound e) {
      throw FaultUtil.createEntityNotFound(appIdX, "Requested application does not exist");
    }

    @SuppressWarnings("unchecked")
    ChangeTrackingSet<String> members = (ChangeTrackingSet<String>) po.get(MEMBER_SIDS);

    // A null member set is treated as empty, so the request falls through to entity-not-found.
    if (members != null && members.contains(userSid)) {
      return;
    }

    throw FaultUtil.createEntityNotFound(new UserEntitlementIdX(appIdX, userIdX), "Requested application entitlement does not exist");
  }

  @Override
  public List<UserEntitlementId> createOrDeleteEntitlements(ViewAPIContext apiCtx, List<String> userSids, ApplicationId resourceId, boolean isCreate)
    throws PartialFailureFault {
    ApplicationIdX appIdX = new ApplicationIdX(resourceId);
    List<UserEntitlementId> retVals = new ArrayList<>(userSids.size());
    Set<String> userSidsToUpdate = new HashSet<>();

    Map<UserOrGroupIdX, ADUserOrGroupSummaryView> userIdX2SummaryViewMap = new HashMap<>();
    ADUtil adUtil = new ADUtil(apiCtx);

    String appCn = appIdX.getInternalId();
    String appDisplayName = null;
    boolean success = false;

    try {
      for (String sid : userSids) {
        UserOrGroupIdX userOrGroupIdX = new UserOrGroupIdX(sid);
        ADUserOrGroupSummaryView adSV;

        if (isCreate) {
          adSV = adUtil.getUserOrGroupSummaryViewFromAD(userOrGroupIdX);
        } else {
          adSV = ADUserOrGroupManager.getUserOrGroupSummaryViewFromLocalLDAP(apiCtx, userOrGroupIdX);
        }
        userIdX2SummaryViewMap.put(userOrGroupIdX, adSV);
      }
      PermissionUtil.enforceEntityPrivilege(apiCtx, appIdX, AdminPrivilege.POOL_ENTITLE,
        "User does not have permission to %s a local application entitlement", isCreate ? "create" : "delete");

      DALPartialObject po;
      try {
        DALObjectStore appStore = ApplicationEntityDefinition.APPLICATION_ENTITY.getObjectStore(apiCtx.getDALContext());
        po = appStore.get(appCn, AttrDefn.asList(MEMBER_SIDS, BASE_DISPLAY_NAME));
        appDisplayName = (String) po.get(BASE_DISPLAY_NAME);
      } catch (ObjectNotFound e) {
        throw FaultUtil.createEntityNotFound(appIdX, "Requested application does not exist");
      }

      @SuppressWarnings("unchecked")
      ChangeTrackingSet<String> members = (ChangeTrackingSet<String>) po.get(MEMBER_SIDS);
      // An application with no members yet gets an empty set, so adds still work.
      if (members == null) {
        members = new HashChangeTrackingSet<String>();
      }

      // A SID changes only when creating and absent, or deleting and present. retVals gets one id
      // per requested SID in input order, so index i lines up with userSids below. For example,
      // creating [A, B] where B is already a member gives userSidsToUpdate {A}, adds A, and
      // returns a partial failure with a success count of 1 and a result list of [idA,
      // already-exists fault for B].
      for (String sid : userSids) {
        boolean containsAlready = members.contains(sid);
        if ((isCreate && !containsAlready) || (!isCreate && containsAlready)) {
          userSidsToUpdate.add(sid);
        }
        retVals.add(new UserEntitlementIdX(appIdX, new UserOrGroupIdX(sid)));
      }

      // When no SID changes, nothing is written.
      if (!userSidsToUpdate.isEmpty()) {
        if (isCreate) {
          members.addAll(userSidsToUpdate);
        } else {
          members.removeAll(userSidsToUpdate);
        }

        po.set(MEMBER_SIDS, members);
        po.write();
      }
      // success is set after the write but before the FSP updates and the partial-failure check.
      // The SIDs that changed still get added or deleted events when the partial-failure fault is
      // thrown.
      success = true;

      if (isCreate) {
        // FSPs are refreshed for every requested SID, including SIDs that were already members.
        for (UserOrGroupIdX userOrGroupIdX : userIdX2SummaryViewMap.keySet()) {
          try {
            adUtil.updateLocalFSP(userOrGroupIdX);
          } catch (Exception e) {
            // A failed FSP update does not fail the entitlement change.
            log.error("Unable to update FSP for " + userOrGroupIdX.getInternalId() + " in local LDAP", e);
          }
        }
      }

      int failures = 0;
      List<Object> errorAndSuccessVals = new ArrayList<Object>(userSids.size());
      for (int i = 0; i < userSids.size(); i++) {
        UserEntitlementId retVal = retVals.get(i);
        // On create, a changed SID contributes its id; on delete it contributes null. An unchanged
        // SID contributes an already-exists or not-found fault.
        if (!userSidsToUpdate.contains(userSids.get(i))) {
          failures += 1;
          if (isCreate) {
            errorAndSuccessVals.add(FaultUtil.createEntityAlreadyExists(retVal, "UserEntitlement already exists"));
          } else {
            errorAndSuccessVals.add(FaultUtil.createEntityNotFound(retVal, "UserEntitlement not found"));
          }
        } else {
          errorAndSuccessVals.add(isCreate ? retVal : null);
        }
      }

      if (failures > 0) {
        // The success count is the number of results minus the unchanged SIDs.
        throw FaultUtil.createPartialFailureFault(errorAndSuccessVals.size() - failures, errorAndSuccessVals,
          "Some of the specified user entitlements may have been %s prior this request",
          isCreate ? "created" : "deleted");
      }

      // The full id list is returned only when every requested SID changed.
      return retVals;
    } finally {
      // One event is sent per requested SID, repeats included. It is a success event only when the
      // write stage was reached and the SID was in the changed set; the display names are null
      // where the summary or the application was never read.
      for (String sid : userSids) {
        ADUserOrGroupSummaryView sv = userIdX2SummaryViewMap.get(new UserOrGroupIdX(sid));
        String userDisplayName = sv == null ? null : sv.getBase().getDisplayName();
        Event e;
        if (success && userSidsToUpdate.contains(sid)) {
          e =
            events.create(isCreate ? EventType.VLSI_APPLICATION_USER_ENTITLEMENT_ADDED
              : EventType.VLSI_APPLICATION_USER_ENTITLEMENT_DELETED, apiCtx);
        } else {
          e =
            events.create(isCreate ? EventType.VLSI_APPLICATION_USER_ENTITLEMENT_ADD_FAILED
              : EventType.VLSI_APPLICATION_USER_ENTITLEMENT_DELETE_FAILED, apiCtx);
        }
        e.put(PROP_ENTITLEMENT_SID, sid);
        e.put(PROP_ENTITLEMENT_DISPLAY, userDisplayName);
        e.put(PROP_VIEW_API_APPLICATION_ID, resourceId.getId());
        e.put(PROP_APPLICATION_ID, appIdX.getInternalId());
        e.put(PROP_APPLICATION_DISPLAY_NAME, appDisplayName);
        events.send(e);
      }
    }
  }

}
