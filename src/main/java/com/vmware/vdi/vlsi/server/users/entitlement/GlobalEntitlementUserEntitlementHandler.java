/*
 * Checks, adds and removes the link between a user or group SID and a global entitlement (GE),
 * where each link is a global assignment record in a DAL object store. Both public operations
 * first enforce a federated privilege and require pod federation to be initialized. A create or
 * delete resolves the user's AD summary, reads the GE's display name and from-home flag, rejects
 * GEs used as another GE's backup, and then writes or removes the assignment records. A delete on
 * a from-home GE first removes home-site overrides that would lose every remaining basis. An event
 * records the outcome of each change.
 */
package com.vmware.vdi.vlsi.server.users.entitlement;

import static com.vmware.vdi.dal.AttrFilter.Equals;
import static com.vmware.vdi.events.enums.EventAttribute.PROP_ENTITLEMENT_DISPLAY;
import static com.vmware.vdi.events.enums.EventAttribute.PROP_ENTITLEMENT_SID;
import static com.vmware.vdi.events.enums.EventAttribute.PROP_GE_NAME;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.linkedmode.data.GlobalMapping;
import com.vmware.vdi.linkedmode.data.GlobalMapping.HomeSiteMapping;
import com.vmware.vdi.linkedmode.data.TopologyManager;
import com.vmware.vdi.linkedmode.ldap.LdapUtil;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup.ADUserOrGroupSummaryView;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.UserEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.UserHomeSiteIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalAssignmentUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition;
import com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition;
import com.vmware.vdi.vlsi.server.federation.UserHomeSiteManager;
import com.vmware.vdi.vlsi.server.users.ADUserOrGroupManager;
import com.vmware.vdi.vlsi.server.users.ADUtil;
import com.vmware.vdi.vlsi.server.users.UnauthenticatedAccessUserManager;
import com.vmware.vdi.vlsi.server.util.ErrorCodes.ERROR_CODES;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class GlobalEntitlementUserEntitlementHandler extends ResourceUserEntitlementHandler<GlobalEntitlementId> {
  static final Logger log = Logger.getLogger(GlobalEntitlementUserEntitlementHandler.class);
  static final ViewAPIEventLogger events = new ViewAPIEventLogger();

  public GlobalEntitlementUserEntitlementHandler() {
    super(GlobalEntitlementId.class, false);
  }

  @Override
  public void enforceUserEntitlementExists(ViewAPIContext apiCtx, UserOrGroupId userId, GlobalEntitlementId resourceId) {
    FederationUtil.enforcePermission(apiCtx, null, AdminPrivilege.FEDERATED_LDAP_VIEW, "Insufficient privilege to read global entitlement user entitlements");
    FederationUtil.enforcePodFederationInitialized();

    UserOrGroupIdX userIdX = new UserOrGroupIdX(userId);
    String userSid = userIdX.getInternalId();
    GlobalEntitlementIdX geIdX = new GlobalEntitlementIdX(resourceId);

    List<DALPartialObject> assignmentPos = GlobalAssignmentUtil.getGlobalAssignmentForGeAndUser(apiCtx, geIdX.getInternalId(), userSid);

    if (assignmentPos.size() == 0) {
      throw FaultUtil.createEntityNotFound(
        new UserEntitlementIdX(geIdX, userIdX),
        "Requested global entitlement does not exist");
    }
  }

  @Override
  public UserEntitlementId createOrDeleteEntitlement(ViewAPIContext apiCtx, String userSid, GlobalEntitlementId resourceId, boolean isCreate) {
    UserOrGroupIdX userIdX = new UserOrGroupIdX(userSid);
    ADUserOrGroupSummaryView userSummaryView = null;
    String geDisplayName = null;
    boolean success = false;

    try {
      ADUtil adUtil = new ADUtil(apiCtx);
      if (isCreate) {
        userSummaryView = adUtil.getUserOrGroupSummaryViewFromAD(userIdX);
        UnauthenticatedAccessUserManager alUserManager = new UnauthenticatedAccessUserManager(apiCtx);
        // Unauthenticated Access users are rejected only on create; the name in the message comes
        // from the AD summary fetched just above.
        if (alUserManager.isUnaunthenticatedAccessUser(userIdX)) {
          throw FaultUtil.createInvalidRequest("Unauthenticated Access user %s can not be entitled to Global Desktop Entitlement",
            userSummaryView.getBase().getDisplayName());
        }
      } else {
        userSummaryView = ADUserOrGroupManager.getUserOrGroupSummaryViewFromGlobalLDAP(apiCtx, userIdX);
      }
      // The privilege check runs after the user lookup, so a lookup fault for a bad SID surfaces
      // before a privilege fault.
      FederationUtil.enforcePermission(apiCtx, resourceId, AdminPrivilege.FEDERATED_LDAP_MANAGE,
        "Insufficient privilege to modify Global Entitlement User Entitlement");
      FederationUtil.enforcePodFederationInitialized();

      GlobalEntitlementIdX geIdX = new GlobalEntitlementIdX(resourceId);
      UserEntitlementIdX retVal = new UserEntitlementIdX(geIdX, userIdX);
      String geCn = geIdX.getInternalId();
      // The DN is what the new assignment record stores, while the CN is used for the object-store
      // reads.
      String geDn = GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT.getDN(geCn);

      boolean isFromHomeSiteEnabled = false;

      DALObjectStore geStore = GlobalEntitlementEntityDefinition.GE_ENTITY_DEF.getObjectStore(apiCtx.getDALContext());

      // A missing GE fails a create but is tolerated on delete. In that case geDisplayName stays
      // null and isFromHomeSiteEnabled stays false, so no home-site cleanup runs, but matching
      // assignments are still looked up and removed.
      try {
        DALPartialObject gePo = geStore.get(geCn, AttrDefn.asList(GlobalEntitlementEntityDefinition.AD_GE_DISPLAYNAME,
          GlobalEntitlementEntityDefinition.AD_GE_FROMHOME));
        geDisplayName = (String) gePo.get(GlobalEntitlementEntityDefinition.AD_GE_DISPLAYNAME);
        isFromHomeSiteEnabled = (boolean) gePo.get(GlobalEntitlementEntityDefinition.AD_GE_FROMHOME);

      } catch (ObjectNotFound e) {
        if (isCreate) {
          throw FaultUtil.createEntityNotFound(geIdX, "Requested global entitlement does not exist");
        }
      }

      // If any GE names this one as its backup (count above zero), users can be neither added nor
      // removed, on create and delete alike.
      if (geStore.countWithFilter(Equals(GlobalEntitlementEntityDefinition.AD_GE_BACKUP_GE_ID, geIdX)) > 0) {
        throw FaultUtil.createInvalidRequestWithErrorCode(ERROR_CODES.BACKUP_GE_CANNOT_BE_ENTITLED.name(),
          "Backup GE cannot be entitled");
      }

      // This can return several records for the same GE and user pair. A create requires none, and
      // a delete requires at least one and removes all of them.
      List<DALPartialObject> assignmentPos = GlobalAssignmentUtil.getGlobalAssignmentForGeAndUser(apiCtx, geCn, userSid);

      if (isCreate) {
        if (!assignmentPos.isEmpty()) {
          throw FaultUtil.createEntityAlreadyExists(retVal,
            "User entitlement of %s to global entitlement %s already exists", userSummaryView.getBase().getDisplayName(),
            geDisplayName);
        }
        GlobalAssignmentUtil.createGlobalAssignmentForGeAndUser(apiCtx.getDALContext(), geDn, userSid);
      } else {
        if (assignmentPos.isEmpty()) {
          throw FaultUtil.createEntityNotFound(retVal,
            "User entitlement of %s to global entitlement %s does not exist", userSummaryView.getBase().getDisplayName(),
            geDisplayName);
        }
        if (isFromHomeSiteEnabled) {
          // The summary's group flag decides whether the helper fetches overrides for this one
          // user SID or passes it an empty SID list.
          deleteDependentHomeSiteOverridesOfUserAndGE(apiCtx, geCn, userSid, userSummaryView.getBase().group);
        }
        for (DALPartialObject assignmentPo : assignmentPos) {
          // Each matching assignment is deleted by its object id; the first failing delete aborts
          // the loop and leads to the failed event.
          DALObjectStore gaStore = GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(apiCtx.getDALContext());
          gaStore.delete(assignmentPo.getObjectId());
        }
      }
      if (isCreate) {
        try {
          // The FSP update runs only on create, after the assignment is written, and gets only
          // this one summary.
          ADUserOrGroupManager.updateGlobalFSPs(apiCtx, Collections.singletonList(userSummaryView));
        } catch (Exception e) {
          // A failed FSP update does not fail the entitlement change.
          log.error("Unable to update FSPs in global LDAP", e);
        }
      }

      success = true;
      return retVal;
    } finally {
      Event e;
      if (success) {
        e = events.create(isCreate ? EventType.VLSI_GE_USER_ENTITLEMENT_ADDED : EventType.VLSI_GE_USER_ENTITLEMENT_DELETED, apiCtx);
      } else {
        e = events.create(isCreate ? EventType.VLSI_GE_USER_ENTITLEMENT_ADD_FAILED : EventType.VLSI_GE_USER_ENTITLEMENT_DELETE_FAILED, apiCtx);
      }
      e.put(PROP_ENTITLEMENT_SID, userSid);
      // An empty display name is sent when the summary lookup failed, and the GE name is null when
      // the GE was never read.
      e.put(PROP_ENTITLEMENT_DISPLAY, userSummaryView == null ? "" : userSummaryView.getBase().getDisplayName());
      e.put(PROP_GE_NAME, geDisplayName);

      events.send(e);
    }
  }

  /**
   * Removes home-site overrides on a GE that would no longer be backed once userOrGroupSid's
   * assignment is gone. An override is deleted only when it has a GE DN, its user is not among the
   * remaining assigned SIDs, and none of that user's AD groups is among them. For example, when
   * group G is removed from a GE assigned to G and H, an override for user U in groups G and H is
   * kept because H remains, while one for a user only in G is deleted.
   */
  public static void deleteDependentHomeSiteOverridesOfUserAndGE(ViewAPIContext apiCtx, String geCn, String userOrGroupSid,
    boolean isGroup) {
    TopologyManager topologyManager = new TopologyManager();
    List<String> userSids = new ArrayList<String>();
    if (!isGroup) {
      userSids.add(userOrGroupSid);
    }
    List<GlobalMapping.HomeSiteMapping> allHomeSiteOverrides = topologyManager.getHomeSiteAssignments(userSids, geCn);

    if (allHomeSiteOverrides != null && !allHomeSiteOverrides.isEmpty()) {
      String geDn = LdapUtil.constructGlobalEntitlementDN(geCn);

      // Member SIDs from every current assignment of this GE, gathered from paged results.
      Set<String> entitledUserOrGroups = getAssignedUserOrGroupSidsForGE(apiCtx, geDn);

      // Filter the GE assignments list to extract the user or group's SID which is currently being
      // deleted.
      entitledUserOrGroups.remove(userOrGroupSid);

      ADUtil adUtil = new ADUtil(apiCtx);
      // Deletions are collected first and applied after the loop, so every AD group lookup
      // finishes before any override is removed.
      List<HomeSiteMapping> overridesToDelete = new ArrayList<>();

      for (HomeSiteMapping homeSiteMapping : allHomeSiteOverrides) {
        boolean canHomeSiteMappingBeDeleted = true;

        // Overrides with an empty GE DN, and overrides whose user is still directly assigned, are
        // always kept.
        if (!entitledUserOrGroups.contains(homeSiteMapping.getUserSID()) &&
          !StringUtils.isEmpty(homeSiteMapping.getGlobalEntitlementDN())) {

          // The override is kept if any group of its user is still entitled to the GE.
          List<UserOrGroupIdX> userGroups = adUtil.listGroupsForUserFromAD(new UserOrGroupIdX(homeSiteMapping.getUserSID()));

          // A null or empty group list leaves the flag true, so the override is deleted.
          if (userGroups != null && !userGroups.isEmpty()) {
            for (UserOrGroupIdX userOrGroupId : userGroups) {
              if (entitledUserOrGroups.contains(userOrGroupId.getInternalId())) {
                canHomeSiteMappingBeDeleted = false;
                break;
              }
            }
          }
        } else {
          canHomeSiteMappingBeDeleted = false;
        }
        if (canHomeSiteMappingBeDeleted) {
          overridesToDelete.add(homeSiteMapping);
        }
      }

      UserHomeSiteManager userHomeSiteMan = new UserHomeSiteManager(apiCtx);
      for (HomeSiteMapping homeSiteMapping : overridesToDelete) {
        userHomeSiteMan.delete(new UserHomeSiteIdX(homeSiteMapping.getId()));
      }
    }
  }

  private static Set<String> getAssignedUserOrGroupSidsForGE(ViewAPIContext apiCtx, String geDn) {
    // try-with-resources closes the paged result even if reading fails. Each next call asks for
    // one object, and duplicate member SIDs collapse in the set.
    try (DALPagedResult assignments = GlobalAssignmentUtil.getGlobalAssignmentsForGE(apiCtx, geDn)) {
      Set<String> userSids = new HashSet<String>();

      while (assignments.hasMore()) {
        List<DALPartialObject> gaList = assignments.next(1);
        for (DALPartialObject ga : gaList) {
          String userSId = (String) ga.get(GlobalAssignmentEntityDefinition.AD_GA_MEMBER);
          userSids.add(userSId);
        }
      }
      return userSids;
    }
  }

}
