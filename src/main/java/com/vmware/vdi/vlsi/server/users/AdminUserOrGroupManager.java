/*
 * Builds administrator permission views by reading every defined permission and turning each
 * matching entry into a PermissionId made of a user or group SID, a role and a local or global
 * access group. The single-entity reads filter those entries by one SID, while the list reads
 * group all entries by SID. getView also resolves role, access group and permission details and
 * recurses into the entity's AD groups. The login-view path works differently: it gathers
 * privileges per access group across a set of SIDs, copies parent and global-root privileges down
 * to other groups, and flags a help desk admin. Global access groups are included only when pod
 * federation is initialized, except on the login-view path, which always includes them.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.adamwrapper.adam.AdamGlobalFolderManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.AdamFolder;
import com.vmware.vdi.adamwrapper.utilities.UserContextFromLookup;
import com.vmware.vdi.adamwrapper.utilities.UserIdType;
import com.vmware.vdi.admin.be.roles.AdminEntity;
import com.vmware.vdi.admin.be.roles.AdminPermission;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.admin.be.roles.DefinedPermissions;
import com.vmware.vdi.admin.be.roles.PermissionManager_internal;
import com.vmware.vdi.common.winauth.UserContext;
import com.vmware.vdi.common.winauth.WinAuthException;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PermissionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RoleId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.fault.EntityNotFound;
import com.vmware.vdi.vlsi.binding.vdi.users.AccessGroup.AccessGroupInfo;
import com.vmware.vdi.vlsi.binding.vdi.users.AccessGroup.AccessGroupSummaryView;
import com.vmware.vdi.vlsi.binding.vdi.users.AdminUserOrGroup;
import com.vmware.vdi.vlsi.binding.vdi.users.AdminUserOrGroup.AdminUserOrGroupLoginView;
import com.vmware.vdi.vlsi.binding.vdi.users.AdminUserOrGroup.AdminUserOrGroupPermissionData;
import com.vmware.vdi.vlsi.binding.vdi.users.AdminUserOrGroup.AdminUserOrGroupPrivilegesInfo;
import com.vmware.vdi.vlsi.binding.vdi.users.AdminUserOrGroup.AdminUserOrGroupView;
import com.vmware.vdi.vlsi.binding.vdi.users.AdminUserOrGroup.GlobalAdminUserOrGroupPrivilegesInfo;
import com.vmware.vdi.vlsi.binding.vdi.users.GlobalAccessGroup.GlobalAccessGroupSummaryView;
import com.vmware.vdi.vlsi.binding.vdi.users.Permission;
import com.vmware.vdi.vlsi.binding.vdi.users.Permission.PermissionInfo;
import com.vmware.vdi.vlsi.binding.vdi.users.Role;
import com.vmware.vdi.vlsi.binding.vdi.users.Role.RoleInfo;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalAccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.PermissionIdX;
import com.vmware.vdi.vlsi.server.entity.RoleIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A permission hierarchy of {@link AdminUserOrGroup} is as follows:
 *
 * {@link Permission} -> {@link UserOrGroupId} -> {@link Role} -> {@link AccessGroupId}
 */
public class AdminUserOrGroupManager {

   /**
    * getViewHelper recurses while recurseCount <= 5, starting from 0, so groups are expanded at
    * depths 0 through 5; the views built at depth 6 get no groupViews set at all.
    */
   private static final int MAX_GROUP_DEPTH = 5;

   /**
    * Every collaborator below is created once in the constructor from the same context, so all
    * lookups share that context's user and privileges.
    */
   private final ViewAPIContext apiCtx;
   private final VDIContext vdiCtx;
   private final ADUserOrGroupManager adUserMan;
   private final RoleManager roleMan;
   private final AccessGroupManager folderMan;
   private final PermissionManager permMan;
   private final PermissionManager_internal internalPermMan;
   private final ADUtil adUtil;
   /**
    * Names of privileges marked as applicable to global access groups;
    * updateGlobalFolderPrivileges keeps only these in a global access group's set.
    */
   private static final Set<String> GAG_PRIVILEGES = Arrays.stream(AdminPrivilege.values())
      .filter(AdminPrivilege::isGlobalAccessGroupApplicablePrivilege)
      .map(AdminPrivilege::name)
      .collect(Collectors.toSet());

   /**
    * Names of GLOBAL-type privileges that are not global-access-group applicable, so no name
    * appears in both this set and GAG_PRIVILEGES; a global-folder permission contributes exactly
    * these to the local root access group.
    */
   private static final Set<String> GLOBAL_PRIVILEGES = Arrays.stream(AdminPrivilege.values())
      .filter(p -> p.getType() == AdminEntity.EntityType.GLOBAL && !p.isGlobalAccessGroupApplicablePrivilege())
      .map(AdminPrivilege::name)
      .collect(Collectors.toSet());

   /**
    * Accumulator filled by getLoginPrivilegesAndRoles. Sets are created as TreeSets, so privilege
    * names come out sorted; roleIds collects each distinct role seen across all of the user's SIDs
    * and feeds the help desk check.
    */
   private static class PrivilegesAndRolesContainer {
     Map<AccessGroupIdX, Set<String>> privilegesMap = new HashMap<>();
     Map<GlobalAccessGroupIdX, Set<String>> globalPrivilegesMap = new HashMap<>();
     Set<RoleId> roleIds = new HashSet<>();
   }

   /**
    * Create a new admin user or group manager.
    *
    * @param ctx
    *           the view api context.
    */
   public AdminUserOrGroupManager(final ViewAPIContext ctx) {
      this.apiCtx = ctx;
      this.vdiCtx = ctx.getVDIContext();
      this.adUserMan = new ADUserOrGroupManager(ctx);
      this.roleMan = new RoleManager(ctx);
      this.folderMan = new AccessGroupManager(ctx);
      this.permMan = new PermissionManager(ctx);
      this.internalPermMan = PermissionManager_internal.getInstance();
      this.adUtil = new ADUtil(ctx);
   }

   /**
    * Get the admin user or group by the given id.
    *
    * @param entityId
    *       the admin id.
    *
    * @return {@link AdminUserOrGroup.AdminUserOrGroupInfo}
    */
   public AdminUserOrGroup.AdminUserOrGroupInfo get(UserOrGroupId entityId) {
      // The public overload always enforces GLOBAL_PERMISSION_VIEW on the requested entity before
      // reading.
      return get(entityId, true);
   }

   /**
    * checkForPrivileges is false only when getView reads the caller's own permissions; the flag is
    * also passed on to the AD base lookup.
    */
   private AdminUserOrGroup.AdminUserOrGroupInfo get(UserOrGroupId entityId, boolean checkForPrivileges) {
      if(checkForPrivileges) {
         PermissionUtil.enforcePrivilege(apiCtx, entityId, AdminPrivilege.GLOBAL_PERMISSION_VIEW,
            "Insufficient privilege to read permissions for admin");
      }
      UserOrGroupIdX idx = new UserOrGroupIdX(entityId);
      // The full permission set is loaded on every call and then filtered by exact SID match;
      // passing false means global folders are added only when pod federation is initialized.
      DefinedPermissions allDefinedPermissions = permMan.getAllDefinedPermissions(vdiCtx);
      List<PermissionId> permIds = getPermissionsForUser(idx, false, allDefinedPermissions);
      AdminUserOrGroup.AdminUserOrGroupPermissionData data = new AdminUserOrGroup.AdminUserOrGroupPermissionData();
      data.setPermissions(permIds.toArray(new PermissionId[permIds.size()]));

      AdminUserOrGroup.AdminUserOrGroupInfo retVal = new AdminUserOrGroup.AdminUserOrGroupInfo();
      retVal.setId(entityId);
      retVal.setBase(adUserMan.getBase(entityId, checkForPrivileges));
      retVal.setPermissionData(data);
      return retVal;
   }

   /**
    * Get the admin user or group hierarchical information by the given id.
    * Without an id, the logged in user is used.
    *
    * @param entityId
    *       the admin id.
    *
    * @return {@link AdminUserOrGroupView}
    */
   public AdminUserOrGroup.AdminUserOrGroupView getView(UserOrGroupId entityId) {
      boolean checkForPrivileges = true;
      // A null id, an id with a null value or an empty id all select the logged-in user, and the
      // privilege check is skipped because callers may read their own permissions.
      if(entityId == null || entityId.getId() == null || entityId.getId().isEmpty()) {
         entityId = getLoggedinUser();
         checkForPrivileges = false;
      } else {
         PermissionUtil.enforcePrivilege(apiCtx, entityId, AdminPrivilege.GLOBAL_PERMISSION_VIEW,
            "Insufficient privilege to read permissions for admin");
      }
      return getViewHelper(entityId, 0, checkForPrivileges);
   }

   /**
    * Returns null when there is no VDI context or no user context; a WinAuthException while
    * reading the SID becomes an unexpected fault.
    */
   private UserOrGroupIdX getLoggedinUser(){
      try {
          if(vdiCtx == null) {
              return null;
          }

         UserContext user = vdiCtx.getUserContext();
          if(user == null) {
              return null;
          } else {
              return new UserOrGroupIdX(user.getUserSID());
          }
      } catch (WinAuthException e) {
         throw FaultUtil.createUnexpectedFault("Unable to get the loggedin user details", e);
      }
   }

   /**
    * Get the admin user or group info and their permissions from all the AD domains.
    *
    * @return {@link AdminUserOrGroup.AdminUserOrGroupInfo}[]
    */
   public AdminUserOrGroup.AdminUserOrGroupInfo[] list() {

      PermissionUtil.enforcePrivilege(apiCtx, AdminPrivilege.GLOBAL_PERMISSION_VIEW,
      "Insufficient privilege to read permissions for admins");

      // Keys are SIDs that own at least one permission entry, so users or groups with no direct
      // permission never appear in the result.
      Map<String, List<PermissionId>> users2permIds = getAllPermissionsByUserSid();

      List<AdminUserOrGroup.AdminUserOrGroupInfo> retVals = new ArrayList<>();
      for (Map.Entry<String, List<PermissionId>> userPermEntry : users2permIds.entrySet()) {
         AdminUserOrGroupPermissionData data = new AdminUserOrGroupPermissionData();
         List<PermissionId> perms = userPermEntry.getValue();
         data.setPermissions(perms.toArray(new PermissionId[perms.size()]));
         AdminUserOrGroup.AdminUserOrGroupInfo info = new AdminUserOrGroup.AdminUserOrGroupInfo();
         UserOrGroupIdX idX = new UserOrGroupIdX(userPermEntry.getKey());
         info.setId(idX);
         // Uses the single-argument getBase, unlike get, which passes the privilege flag
         // explicitly.
         info.setBase(adUserMan.getBase(idX));
         info.setPermissionData(data);
         retVals.add(info);
      }
      return retVals.toArray(new AdminUserOrGroup.AdminUserOrGroupInfo[retVals.size()]);
   }

   /**
    * Get the list of admin users or groups hierarchical information from all the AD domains.
    *
    * @return {@link AdminUserOrGroupView}[]
    */
   public AdminUserOrGroup.AdminUserOrGroupView[] listViews() {
      PermissionUtil.enforcePrivilege(apiCtx, AdminPrivilege.GLOBAL_PERMISSION_VIEW,
         "Insufficient privilege to read permissions for admins");

      Map<String, List<PermissionId>> users2permIds = getAllPermissionsByUserSid();

      List<AdminUserOrGroup.AdminUserOrGroupView> retVals = new ArrayList<>();
      // Each SID gets a full recursive view, including its AD group chain, so the cost grows with
      // both the number of admins and their group nesting.
      for (String userPermSid : users2permIds.keySet()) {
         retVals.add(getViewHelper(new UserOrGroupIdX(userPermSid), 0, true));
      }
      return retVals.toArray(new AdminUserOrGroup.AdminUserOrGroupView[retVals.size()]);
   }

   /**
    * Resolves the entity's permissions through get, then expands each one into full permission,
    * role and access group info, and finally recurses into the entity's AD groups with the same
    * privilege flag.
    */
   private AdminUserOrGroup.AdminUserOrGroupView getViewHelper(UserOrGroupId entityId, int recurseCount, boolean checkForPrivileges) {
      UserOrGroupIdX userOrGroupIdX = new UserOrGroupIdX(entityId);
      AdminUserOrGroup.AdminUserOrGroupView retVal = new AdminUserOrGroup.AdminUserOrGroupView();
      retVal.setId(userOrGroupIdX);
      retVal.setInfo(get(userOrGroupIdX, checkForPrivileges));

      Map<RoleIdX, RoleInfo> roleInfos = new HashMap<>();
      Map<AccessGroupIdX, AccessGroupInfo> folderInfos = new HashMap<>();
      List<PermissionInfo> permInfos = new ArrayList<>();

      for (PermissionId permId : retVal.getInfo().getPermissionData().getPermissions()) {
         PermissionIdX permIdX = new PermissionIdX(permId);
         RoleIdX roleIdX = new RoleIdX(permIdX.getRoleId());
         AccessGroupIdX folderIdX = new AccessGroupIdX(permIdX.getAccessGroupId());
         // Roles and access groups are looked up once per distinct id, while permission infos are
         // added one per permission. Two permissions with the same role on different folders yield
         // one role info, two folder infos and two permission infos.
         if (!roleInfos.containsKey(roleIdX)) {
            roleInfos.put(roleIdX, roleMan.get(roleIdX, checkForPrivileges));
         }
         if (!folderInfos.containsKey(folderIdX)) {
            folderInfos.put(folderIdX, folderMan.get(folderIdX, checkForPrivileges));
         }
         permInfos.add(permMan.get(permIdX, checkForPrivileges, null));
      }
      retVal.setPermissions(permInfos.toArray(new PermissionInfo[permInfos.size()]));
      retVal.setRoles(roleInfos.values().toArray(new RoleInfo[roleInfos.values().size()]));
      retVal.setAccessGroups(folderInfos.values().toArray(new AccessGroupInfo[folderInfos.values().size()]));

      // Groups are expanded while recurseCount is at most MAX_GROUP_DEPTH; past that depth,
      // groupViews is left unset instead of being set to an empty array.
      if(recurseCount <= MAX_GROUP_DEPTH) {
         List<AdminUserOrGroupView> groupViews = new ArrayList<>();
         // Each AD group the entity belongs to becomes a nested view whose own permissions are
         // only those granted directly to that group's SID.
         for(UserOrGroupId groupId : adUtil.listGroupsForUserFromAD(userOrGroupIdX)) {
            groupViews.add(getViewHelper(groupId, recurseCount + 1, checkForPrivileges));
         }
         retVal.setGroupViews(groupViews.toArray(new AdminUserOrGroupView[groupViews.size()]));
      }
      return retVal;
   }

   /**
    * Collects permissions granted directly to this exact SID; group membership is not expanded
    * here. Local folder keys are converted from folder ids to DNs, and global folder keys are
    * converted through GlobalAccessGroupManager.
    */
   private List<PermissionId> getPermissionsForUser(UserOrGroupIdX userIdX, boolean ignoreCPAState, DefinedPermissions allDefinedPermissions) {
      String sid = userIdX.getInternalId();
      List<PermissionId> permIds = new ArrayList<>();
      // Handle local folders
      Map<String, List<AdminPermission>> folders2permissions = allDefinedPermissions.getPermissionsForLocalFolders();
      for (Map.Entry<String, List<AdminPermission>> folderPerms : folders2permissions.entrySet()) {
         for (AdminPermission perm : folderPerms.getValue()) {
            if (perm.getUserOrGroupSID().equals(sid)) {
               PermissionIdX permIdX = new PermissionIdX(userIdX, new RoleIdX(perm.getRole().getCn()),
                     new AccessGroupIdX(AccessGroupManager.getDnFromAdamFolderId(apiCtx, folderPerms.getKey())));
               permIds.add(permIdX);
            }
         }
      }

      // Handle Global folder
      // Global folders and admins are included only when the pods are federated unless the request is for LoginView
      if(ignoreCPAState || FederationUtil.isPodFederationInitialized()) {
         folders2permissions = allDefinedPermissions.getPermissionsForGlobalFolders();
         for (Map.Entry<String, List<AdminPermission>> folderPerms : folders2permissions.entrySet()) {
            for (AdminPermission perm : folderPerms.getValue()) {
               if (perm.getUserOrGroupSID().equals(sid)) {
                  PermissionIdX permIdX = new PermissionIdX(userIdX, new RoleIdX(perm.getRole().getCn()),
                        new GlobalAccessGroupIdX(GlobalAccessGroupManager.getDnFromAdamGlobalFolderId(apiCtx, folderPerms.getKey())));
                  permIds.add(permIdX);
               }
            }
         }
      }
      return permIds;
   }

   private Map<String, List<PermissionId>> getAllPermissionsByUserSid() {
      DefinedPermissions allDefinedPermissions = permMan.getAllDefinedPermissions(vdiCtx);
      Map<String, List<PermissionId>> users2permIds = new HashMap<>();
      // Handle local folders for users
      Map<String, List<AdminPermission>> folders2perms = allDefinedPermissions.getPermissionsForLocalFolders();
      // Both populate helpers append into the same map, so a SID with local and global permissions
      // ends up with one list holding both kinds.
      populateUserPermissionsOnLocalFolder(folders2perms, users2permIds);

      // Handle Global folder for users
      // Global folders and admins are included only when the pods are federated
      if(FederationUtil.isPodFederationInitialized()) {
         folders2perms = allDefinedPermissions.getPermissionsForGlobalFolders();
         populateUserPermissionsOnGlobalFolder(folders2perms, users2permIds);
      }
      return users2permIds;
   }

   /**
    * Groups every local-folder permission by its SID, creating the list on the first occurrence of
    * a SID; duplicate entries are kept as separate list items.
    */
   private void populateUserPermissionsOnLocalFolder(Map<String, List<AdminPermission>> folders2perms, Map<String, List<PermissionId>> users2permIds) {
      for (Map.Entry<String, List<AdminPermission>> folderPerms : folders2perms.entrySet()) {
         for (AdminPermission perm : folderPerms.getValue()) {
            String sid = perm.getUserOrGroupSID();
            UserOrGroupIdX userIdX = new UserOrGroupIdX(sid);
            PermissionIdX permIdX = new PermissionIdX(userIdX, new RoleIdX(perm.getRole().getCn()),
                  new AccessGroupIdX(AccessGroupManager.getDnFromAdamFolderId(apiCtx, folderPerms.getKey())));
            if (!users2permIds.containsKey(sid)) {
               users2permIds.put(sid, new ArrayList<>());
            }
            List<PermissionId> permIds = users2permIds.get(sid);
            permIds.add(permIdX);
         }
      }
   }

   /**
    * Same grouping as the local variant, except that the folder key becomes a global access group
    * id.
    */
   private void populateUserPermissionsOnGlobalFolder(Map<String, List<AdminPermission>> folders2perms, Map<String, List<PermissionId>> users2permIds) {
      for (Map.Entry<String, List<AdminPermission>> folderPerms : folders2perms.entrySet()) {
         for (AdminPermission perm : folderPerms.getValue()) {
            String sid = perm.getUserOrGroupSID();
            UserOrGroupIdX userIdX = new UserOrGroupIdX(sid);
            PermissionIdX permIdX = new PermissionIdX(userIdX, new RoleIdX(perm.getRole().getCn()),
                  new GlobalAccessGroupIdX(GlobalAccessGroupManager.getDnFromAdamGlobalFolderId(apiCtx, folderPerms.getKey())));
            if (!users2permIds.containsKey(sid)) {
               users2permIds.put(sid, new ArrayList<>());
            }
            List<PermissionId> permIds = users2permIds.get(sid);
            permIds.add(permIdX);
         }
      }
   }

   /**
    * Get admin's login view information.
    *
    * This information primarily describes what are the privileges the logged in user has at multiple places inside the vdi deployment.
    * @return {@link AdminUserOrGroupLoginView}
    */
   public AdminUserOrGroup.AdminUserOrGroupLoginView getLoginView() throws ADAMServerException {
      // Uses the SID set returned by the logged-in user's context and performs no privilege check,
      // since callers read their own login view.
      UserOrGroupId loggedInUserId = getLoggedinUser();
      Set<String> userSids = null;
      try {
         userSids = apiCtx.getVDIContext().getUserContext().getUserSIDs();
      } catch (WinAuthException e) {
         throw FaultUtil.createUnexpectedFault("Unable to fetch User details from Active Directory.", e);
      }
      return getLoginView(loggedInUserId, userSids);
   }
   /**
    * Get admin's login view information.
    *
    * This information primarily describes what are the privileges the given user has at multiple places inside the vdi deployment.
    * @param id {@link UserOrGroupId}
    * @return {@link AdminUserOrGroupLoginView}
    */
   public AdminUserOrGroup.AdminUserOrGroupLoginView getLoginView(UserOrGroupId id) throws ADAMServerException {
      // Reading another entity's login view requires GLOBAL_PERMISSION_VIEW on that entity; its
      // SID set is resolved through a lookup keyed by its SID.
      PermissionUtil.enforcePrivilege(apiCtx, id, AdminPrivilege.GLOBAL_PERMISSION_VIEW,
         "Insufficient privilege to read permissions for admin");
      Set<String> userSids = new HashSet<>();
      try {
         UserContextFromLookup lookup = new UserContextFromLookup(new UserOrGroupIdX(id).getInternalId(), UserIdType.TYPE_SID);
         userSids = lookup.getUserSIDs();
      } catch (WinAuthException e) {
         throw FaultUtil.createUnexpectedFault("Unable to fetch User details from Active Directory.", e);
      }
      return getLoginView(id, userSids);
   }


   /**
    * Builds the login view from the collected privileges: one entry per local access group, one
    * per global access group, and the help desk flag derived from the distinct roles.
    */
   private AdminUserOrGroupLoginView getLoginView(UserOrGroupId userId, Set<String> userSids) throws ADAMServerException {
      PrivilegesAndRolesContainer privilegesAndRolesInfo = getLoginPrivilegesAndRoles(userSids);

      AdminUserOrGroup.AdminUserOrGroupPrivilegesInfo[] privilegesInfos = getLoginInfos(privilegesAndRolesInfo.privilegesMap);
      AdminUserOrGroup.GlobalAdminUserOrGroupPrivilegesInfo[] globalPrivilegesInfos = getGlobalPrivilegesInfos(privilegesAndRolesInfo.globalPrivilegesMap);
      AdminUserOrGroup.AdminUserOrGroupLoginView loginView = new AdminUserOrGroupLoginView();

      loginView.setId(userId);
      loginView.setPrivilegesInfo(privilegesInfos);
      loginView.setGlobalPrivilegesInfo(globalPrivilegesInfos);
      loginView.setHelpdeskAdmin(isHelpdeskAdministrator(privilegesAndRolesInfo.roleIds));

      return loginView;
   }

   /**
    * Walks every SID in userSids, so privileges granted to any of them are combined. Afterwards,
    * parent privileges are copied into child groups and global-root privileges are copied into the
    * other global groups.
    */
   private PrivilegesAndRolesContainer getLoginPrivilegesAndRoles(Set<String> userSids ) throws ADAMServerException {

      PrivilegesAndRolesContainer privilegesAndRolesContainer = new PrivilegesAndRolesContainer();
      DefinedPermissions allDefinedPermissions = permMan.getAllDefinedPermissions(vdiCtx);


      for(String userSid :userSids) {
         UserOrGroupIdX userIdX = new UserOrGroupIdX(userSid);
         // Global permissions are included here regardless of federation state;
         // getGlobalPrivilegesInfos adjusts the root entry later when pods are not federated.
         List<PermissionId> permissionIds = getPermissionsForUser(userIdX, true, allDefinedPermissions);
         for (PermissionId permissionId : permissionIds) {
            PermissionIdX permissionIdX = new PermissionIdX(permissionId);
            RoleIdX roleIdX = new RoleIdX(permissionIdX.getRoleId());
            RoleInfo roleInfo;
            try {
               // A permission whose role cannot be found fails the whole login view with an
               // unexpected fault instead of being skipped.
               roleInfo = roleMan.get(roleIdX, false, allDefinedPermissions);
               String[] privileges = roleInfo.base.getPrivileges();
               updatePrivilegeSet(privilegesAndRolesContainer, permissionIdX, privileges);
               privilegesAndRolesContainer.roleIds.add(roleInfo.id);
            } catch (EntityNotFound e) {
               throw FaultUtil.createUnexpectedFault("Unable to fetch Role information.", e);
            }
         }
      }

      // A child access group receives its parent's privileges only when that parent also has an
      // entry in the map; a child whose parent has no entry keeps only its own set.
      for(AccessGroupId id: privilegesAndRolesContainer.privilegesMap.keySet()) {
         AccessGroupInfo agInfo = folderMan.get(id, false);
         AccessGroupId parentId = agInfo.getBase().getParent();
         if (parentId != null && privilegesAndRolesContainer.privilegesMap.containsKey(parentId)) {
            Set<String> privilegeSet = privilegesAndRolesContainer.privilegesMap.get(id);
            privilegeSet.addAll(privilegesAndRolesContainer.privilegesMap.get(parentId));
         }
      }
      Map<GlobalAccessGroupIdX, Set<String>> globalPrivilegesMap = privilegesAndRolesContainer.globalPrivilegesMap;
      // At most one root is used: the first key whose isRoot check passes.
      Optional<GlobalAccessGroupIdX> rootGlobalAccessGroup = globalPrivilegesMap.keySet()
         .stream()
         .filter(GlobalAccessGroupIdX::isRoot)
         .findFirst();
      // Privileges on the global root access group also apply to every other global access group
      if (rootGlobalAccessGroup.isPresent()) {
         GlobalAccessGroupIdX parentId = rootGlobalAccessGroup.get();
         Set<String> rootGlobalAccessGroupPrivileges = globalPrivilegesMap.get(parentId);
         // Every other global access group in the map receives the root's privileges, so a
         // privilege granted on the global root applies to each global group the user already has
         // an entry for.
         for (GlobalAccessGroupIdX id: globalPrivilegesMap.keySet()) {
            if (parentId != id) {
               globalPrivilegesMap.get(id).addAll(rootGlobalAccessGroupPrivileges);
            }
         }

         // FEDERATED_LDAP_MANAGE on the global root also grants viewing pools and machines on the local root access group.
         if (rootGlobalAccessGroupPrivileges.contains(AdminPrivilege.FEDERATED_LDAP_MANAGE.name())) {
            // Same fixed DN that updatePrivilegeSet uses as the local root access group key.
            AccessGroupIdX rootAccessGroup = new AccessGroupIdX("OU=Groups,DC=vdi,DC=vmware,DC=int");
            Set<String> privilegesSet = privilegesAndRolesContainer.privilegesMap.get(rootAccessGroup);
            // These two names are added directly into the local root's set that was created when
            // the global permission was processed.
            privilegesSet.add("POOL_VIEW");
            privilegesSet.add("MACHINE_VIEW");
         }
      }
      return privilegesAndRolesContainer;
   }

   /**
    * A local permission adds all of the role's privileges to its access group. A global permission
    * splits them: names in GAG_PRIVILEGES go to the global group, names in GLOBAL_PRIVILEGES go to
    * the local root, and any other name is dropped. For example, role {X in GAG, Y in GLOBAL, Z in
    * neither} on global group G gives G {X} and the local root {Y}.
    */
   private void updatePrivilegeSet(PrivilegesAndRolesContainer privilegesAndRolesContainer,
                                   PermissionIdX permissionIdX,
                                   String[] privileges) {
      if (permissionIdX.isLocalAccessGroup()) {
         AccessGroupIdX folderIdX = new AccessGroupIdX(permissionIdX.getAccessGroupId());
         updateLocalFolderPrivileges(privilegesAndRolesContainer, privileges, folderIdX);
      } else {
         GlobalAccessGroupIdX folderIdX = new GlobalAccessGroupIdX(permissionIdX.getGlobalAccessGroupId());
         updateGlobalFolderPrivileges(privilegesAndRolesContainer, privileges, folderIdX);


         // Global privileges that do not apply to global access groups are added to the local root access group.
         AccessGroupIdX accessGroupIdX = new AccessGroupIdX("OU=Groups,DC=vdi,DC=vmware,DC=int");
         // The local root entry is created even when no privilege passes the filter, so it can
         // appear in the login view with an empty privilege list.
         updateLocalRootFolderWithGlobalPrivileges(privilegesAndRolesContainer, privileges, accessGroupIdX);
      }
   }

   /**
    * The set is created lazily as a TreeSet on first use; repeated privileges from several roles
    * collapse into one name.
    */
   private void updateLocalFolderPrivileges(PrivilegesAndRolesContainer privilegesAndRolesContainer, String[] privileges, AccessGroupIdX folderIdX) {
      Set<String> privilegeSet = privilegesAndRolesContainer.privilegesMap.get(folderIdX);
      if (privilegeSet == null) {
         privilegesAndRolesContainer.privilegesMap.put(folderIdX, new TreeSet<>());
         privilegeSet = privilegesAndRolesContainer.privilegesMap.get(folderIdX);
      }
      privilegeSet.addAll(Arrays.asList(privileges));
   }

   private void updateLocalRootFolderWithGlobalPrivileges(PrivilegesAndRolesContainer privilegesAndRolesContainer, String[] privileges, AccessGroupIdX folderIdX) {
      Set<String> privilegeSet = privilegesAndRolesContainer.privilegesMap.get(folderIdX);
      if (privilegeSet == null) {
         privilegesAndRolesContainer.privilegesMap.put(folderIdX, new TreeSet<>());
         privilegeSet = privilegesAndRolesContainer.privilegesMap.get(folderIdX);
      }
      // Only names in GLOBAL_PRIVILEGES are kept; the rest of the role's privileges are handled by
      // updateGlobalFolderPrivileges or dropped.
      privilegeSet.addAll(Arrays.stream(privileges).filter(p -> GLOBAL_PRIVILEGES.contains(p))
      .collect(Collectors.toSet()));
   }

   private void updateGlobalFolderPrivileges(PrivilegesAndRolesContainer privilegesAndRolesContainer, String[] privileges,
                                             GlobalAccessGroupIdX folderIdX) {
      Set<String> privilegeSet = privilegesAndRolesContainer.globalPrivilegesMap.get(folderIdX);
      if (privilegeSet == null) {
         privilegesAndRolesContainer.globalPrivilegesMap.put(folderIdX, new TreeSet<>());
         privilegeSet = privilegesAndRolesContainer.globalPrivilegesMap.get(folderIdX);
      }
      // Only names in GAG_PRIVILEGES are kept, so a global group's set can be empty while still
      // keeping its entry in the map.
      privilegeSet.addAll(Arrays.stream(privileges).filter(p -> GAG_PRIVILEGES.contains(p))
         .collect(Collectors.toSet()));
   }

   /**
    * Produces one entry per local access group with its privileges and the id and name of its
    * direct children; children are listed only when the group has any. A missing access group
    * turns into an unexpected fault.
    */
   private AdminUserOrGroup.AdminUserOrGroupPrivilegesInfo[] getLoginInfos(Map<AccessGroupIdX, Set<String>> privilegesMap) {
      List<AdminUserOrGroupPrivilegesInfo> infoList = new ArrayList<>();
      for (AccessGroupIdX agIdX: privilegesMap.keySet()) {
         Set<String> privilegeSet = privilegesMap.get(agIdX);
         if (privilegeSet != null) {
            try {
               AdminUserOrGroupPrivilegesInfo info = new AdminUserOrGroupPrivilegesInfo();
               AccessGroupInfo agInfo = folderMan.get(agIdX, false);
               info.setAccessGroupId(agIdX);
               info.setAccessGroupName(agInfo.getBase().name);
               info.setPrivileges(privilegeSet.toArray(new String[privilegeSet.size()]));
               AccessGroupInfo[] childInfos = agInfo.getChildren();

               if (!ArrayUtils.isEmpty(childInfos)) {
                  List<AccessGroupSummaryView> children = new ArrayList<>();
                  for (AccessGroupInfo childInfo : childInfos) {
                     AccessGroupSummaryView newChild = new AccessGroupSummaryView();
                     newChild.setId(childInfo.getId());
                     newChild.setName(childInfo.getBase().getName());
                     children.add(newChild);
                  }
                  info.setChildren(children.toArray(new AccessGroupSummaryView[children.size()]));
               }
               infoList.add(info);
            } catch (EntityNotFound e) {
               throw FaultUtil.createUnexpectedFault("Unable to fetch AccessGroup information.", e);
            }
         }
      }
      return infoList.toArray(new AdminUserOrGroupPrivilegesInfo[infoList.size()]);
   }

   private AdminUserOrGroup.GlobalAdminUserOrGroupPrivilegesInfo[] getGlobalPrivilegesInfos(Map<GlobalAccessGroupIdX, Set<String>> privilegesMap) {
      // The root is matched later by reference, which works because the same key object from this
      // map is compared.
      GlobalAccessGroupIdX rootGlobalAccessGroupIdX = privilegesMap.keySet().stream().filter(GlobalAccessGroupIdX::isRoot).findFirst().orElse(null);

      List<GlobalAdminUserOrGroupPrivilegesInfo> infoList = new ArrayList<>();
      for (GlobalAccessGroupIdX gagIdX : privilegesMap.keySet()) {
         Set<String> privilegeSet = privilegesMap.get(gagIdX);
         if (privilegeSet != null) {
            GlobalAdminUserOrGroupPrivilegesInfo info = new GlobalAdminUserOrGroupPrivilegesInfo();
            info.setGlobalAccessGroupId(gagIdX);
            info.setGlobalAccessGroupName(gagIdX.getName());
            info.setPrivileges(privilegeSet.toArray(new String[privilegeSet.size()]));

            // For the root entry: without federation, its id is cleared but its privileges are
            // kept; with federation, its children are the top-level global folders read from the
            // global folder store.
            if (rootGlobalAccessGroupIdX == gagIdX) {
               if(!FederationUtil.isPodFederationInitialized()) {
                  info.setGlobalAccessGroupId(null);
               } else {
                  List<GlobalAccessGroupSummaryView> children = getChildGlobalAccessGroupSummaryViews();
                  info.setChildren(children.toArray(new GlobalAccessGroupSummaryView[children.size()]));
               }

            }
            infoList.add(info);
         }
      }
      return infoList.toArray(new GlobalAdminUserOrGroupPrivilegesInfo[infoList.size()]);
   }

   /**
    * Each top-level global folder becomes a summary whose id is built from the folder's DN and
    * whose name is its OU value.
    */
   private List<GlobalAccessGroupSummaryView> getChildGlobalAccessGroupSummaryViews() {
      List<GlobalAccessGroupSummaryView> children = new ArrayList<>();
      List<AdamFolder> childrenGlobalAdamFolders = getFirstLevelChildFoldersOfGlobalRoot();
      for (AdamFolder adamFolder : childrenGlobalAdamFolders) {
         GlobalAccessGroupSummaryView newChild = new GlobalAccessGroupSummaryView();
         newChild.setId(new GlobalAccessGroupIdX(adamFolder.getDn()));
         newChild.setName(adamFolder.getOu());
         children.add(newChild);
      }
      return children;
   }

   /**
    * True only when the user has exactly one distinct role across all SIDs and that role's type is
    * one of the two help desk types. A help desk role combined with any other role gives two role
    * ids and therefore false; no roles also gives false.
    */
   private boolean isHelpdeskAdministrator(Set<RoleId> roleIds) {
      if (roleIds != null && roleIds.size() == 1) {
         String roleType = roleMan.get(roleIds.iterator().next(),false).data.type;
         return "HELP_DESK_ADMIN".equals(roleType) || "HELP_DESK_ADMIN_READ_ONLY".equals(roleType);
      }
      return false;
   }

   private List<AdamFolder> getFirstLevelChildFoldersOfGlobalRoot() {
      try {
         // An ADAMServerException from the global folder read becomes an unexpected fault, so
         // getGlobalPrivilegesInfos itself declares no checked exception for it.
         return AdamGlobalFolderManager.getInstance().getTopLevelFolders(vdiCtx);
      } catch (ADAMServerException ase) {
         throw FaultUtil.createUnexpectedFault(ase, "Unable to read global access group information from global LDAP");
      }
   }
}
