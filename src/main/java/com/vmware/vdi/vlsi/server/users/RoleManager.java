package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.adamwrapper.adam.AdamPodAdminRoleAssignmentManager;
import com.vmware.vdi.adamwrapper.adam.AdamRoleManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMObjectAlreadyExistsException;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.AdamPodAdminRoleAssignment;
import com.vmware.vdi.adamwrapper.objects.AdamRole;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.admin.be.roles.AdamPrivilegeTranslator;
import com.vmware.vdi.admin.be.roles.AdminEntity;
import com.vmware.vdi.admin.be.roles.AdminPermission;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.admin.be.roles.AdminRole;
import com.vmware.vdi.admin.be.roles.DefinedPermissions;
import com.vmware.vdi.admin.be.roles.PermissionManager_internal;
import com.vmware.vdi.admin.be.roles.RoleManager_internal;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.vlsi.binding.vdi.entity.PermissionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RoleId;
import com.vmware.vdi.vlsi.binding.vdi.users.GlobalAccessGroup;
import com.vmware.vdi.vlsi.binding.vdi.users.Role;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalAccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.PermissionIdX;
import com.vmware.vdi.vlsi.server.entity.RoleIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.users.RoleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class RoleManager {

   static final private RoleUtil.RoleBaseUtil BASE_UTIL = new RoleUtil.RoleBaseUtil();
   static final private RoleUtil.RoleInfoUtil INFO_UTIL = new RoleUtil.RoleInfoUtil();
   /**
    * Used as the access group named in forensic permission faults.
    */
   private static final String ROOT_DN = "OU=Groups,DC=vdi,DC=vmware,DC=int";
   private static final String FORENSIC_RESTRICTION_MSG = "Only Super Admin can %s role with forensics privilege.";
   private final VDIContext vdiCtx;
   private final ViewAPIContext apiCtx;
   private final com.vmware.vdi.admin.be.roles.PermissionManager permMan;
   private final PermissionManager_internal internalPermMan;
   private final RoleManager_internal internalRoleMan;
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();
   private Map<AdminPrivilege, Set<AdminPrivilege>> privileges2effectives;

   public static final String ROLE_ADMINISTRATORS = "Administrators";

   /**
    * Maps a built-in role cn to the type reported in RoleData; the map cannot be changed after
    * class initialization.
    */
   private static final Map<String, String> roleTypeMap;
   /**
    * Role names left out of list() results, matched after lower-casing.
    */
   private static final List<String> blackListedRoles;

   static {
       Map<String, String> roleCNAndTypeMap = new HashMap<>();
       roleCNAndTypeMap.put("Administrators", "ADMINISTRATOR");
       roleCNAndTypeMap.put("Administrators (Read only)", "ADMINISTRATOR_READ_ONLY");
       roleCNAndTypeMap.put("Agent Registration Administrators", "AGENT_REGISTRATION_ADMIN");
       roleCNAndTypeMap.put("Global Configuration and Policy Administrators", "GLOBAL_CONFIG_AND_POLICY_ADMIN");
       roleCNAndTypeMap.put("Global Configuration and Policy Administrators (Read Only)", "GLOBAL_CONFIG_AND_POLICY_ADMIN_READ_ONLY");
       roleCNAndTypeMap.put("Help Desk Administrators", "HELP_DESK_ADMIN");
       roleCNAndTypeMap.put("Help Desk Administrators (Read Only)", "HELP_DESK_ADMIN_READ_ONLY");
       roleCNAndTypeMap.put("Inventory Administrators", "INVENTORY_ADMIN");
       roleCNAndTypeMap.put("Inventory Administrators (Read only)", "INVENTORY_ADMIN_READ_ONLY");
       roleCNAndTypeMap.put("Local Administrators", "LOCAL_ADMIN");
       roleCNAndTypeMap.put("Local Administrators (Read only)", "LOCAL_ADMIN_READ_ONLY");
       roleTypeMap = Collections.unmodifiableMap(roleCNAndTypeMap);
   }

   static {
       blackListedRoles = Arrays.asList("Endpoint Console Administrators",
                                        "Endpoint Registration Administrators");
   }

   public RoleManager(ViewAPIContext context) {
      vdiCtx = context.getVDIContext();
      apiCtx = context;
      permMan = com.vmware.vdi.admin.be.roles.PermissionManager.getInstance();
      internalPermMan = PermissionManager_internal.getInstance();
      internalRoleMan = RoleManager_internal.getInstance();
      // Each instance builds its own map in the constructor, and nothing changes it afterwards.
      privileges2effectives = new HashMap<>();
      evaluateEffectivePrivileges();
   }

   public RoleId create(Role.RoleBase base) {
      boolean success = false;
      AdamRole adamrole = null;
      List<AdminPrivilege> adamprivileges = new ArrayList<AdminPrivilege>();

      try {
         // 2) Are the caller privileges sufficient ?
         PermissionUtil.enforcePrivilege(apiCtx, AdminPrivilege.GLOBAL_ROLE_MANAGEMENT, "User does not have the correct privileges.");
         // Privileges are evaluated before validation because the forensic check needs them. An
         // unknown privilege name faults here, before BASE_UTIL.validate runs.
         adamprivileges = evaluatePrivileges(base.privileges);
         if (!PermissionUtil.isSuperAdmin(vdiCtx) && (adamprivileges.contains(AdminPrivilege.FORENSICS))) {
            throw FaultUtil.createInsufficientPermission(apiCtx, null, AdminPrivilege.ADMINISTRATOR, new AccessGroupIdX(ROOT_DN),
                  String.format(FORENSIC_RESTRICTION_MSG, "create"));
         }
         // 3) validate input
         BASE_UTIL.validate(base);

         // 4) check if the role already exists and not a system built-in role
         if (base.getName().equalsIgnoreCase(ROLE_ADMINISTRATORS)) {
            // the built-in Administrators role name is reserved
            throw FaultUtil.createEntityAlreadyExists(new RoleIdX(base.getName()), "Role %s already exists", base.getName());
         }

         try {

            // The role name doubles as its id: it is looked up by name here and created under the
            // same name below.
            adamrole = internalRoleMan.getRoleById_internal(vdiCtx, base.getName());

            // throw entity already exists error if adamrole is not null
            if (adamrole != null) {
               throw FaultUtil.createEntityAlreadyExists(new RoleIdX(adamrole.getCn()), "Role %s already exists", base.getName());
            }

            // 6) create role
            internalRoleMan.createRole_internal(vdiCtx, base.getName(), base.getName(),
                                                StringUtils.trim(base.getDescription()), adamprivileges);
            // Re-read so the returned id uses the cn as stored. A null result becomes an
            // unexpected fault below.
            adamrole = internalRoleMan.getRoleById_internal(vdiCtx, base.getName());
         } catch (ADAMServerException ase) {
            // A name clash reported by the directory during creation becomes a NAME_IN_USE invalid
            // request rather than an unexpected fault.
            if ((Object) ase instanceof ADAMObjectAlreadyExistsException) {
               throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.NAME_IN_USE.name(), "Access group or Role named %s already exists.", base.getName());
            } else {
               throw FaultUtil.createUnexpectedFault(ase, "Failed to create or read internal role");
            }
         }
         if (adamrole == null) {
            throw FaultUtil.createUnexpectedFault("Internal role could not be found after creation");
         }

         // Any fault before this line, including failed privilege enforcement, logs the add-failed
         // event. That event carries whatever privileges were evaluated so far, possibly none.
         success = true; // role is successfully created

         return new RoleIdX(adamrole.getCn());

      } finally {
         if (success) {
            logRoleEvent(EventType.ADMIN_ROLE_ADDED, base.getName(), adamprivileges);
         } else {
            logRoleEvent(EventType.ADMIN_ROLE_ADD_FAILED, base.getName(), adamprivileges);
         }
      }
   }

   public void delete(RoleId id) throws ADAMServerException {
      RoleIdX roleIdX = new RoleIdX(id);
      boolean success = false;
      // This stays null if the failure happens before the role is read, and the failure event then
      // carries no role name.
      String roleName = null;
      try {
         // 2) Are the caller privileges sufficient ?
         PermissionUtil.enforcePrivileges(apiCtx,
                                          Arrays.asList(AdminPrivilege.GLOBAL_ROLE_MANAGEMENT, AdminPrivilege.GLOBAL_PERMISSION_VIEW),
                                          "User does not have the correct privileges.");
         // 3) check that role exists
         AdamRole adamrole;
         try {
            adamrole = internalRoleMan.getRoleById_internal(vdiCtx, roleIdX.getInternalId());
         } catch (ADAMServerException ase) {
            throw FaultUtil.createUnexpectedFault(ase, "Failed to read internal role");
         }
         if (adamrole == null) {
            throw FaultUtil.createEntityNotFound(roleIdX, "Role does not exists");
         }
         roleName = adamrole.getDisplayName();
         // 4) check if the role is not part of system built-in roles
         if (adamrole.isBuiltInRole()) {
            throw FaultUtil.createInvalidRequest("Builtin Role %s cannot be deleted", roleName);
         }
         // get() enforces GLOBAL_ROLE_VIEW again and returns VLSI names. FORENSICS has no special
         // mapping in adminToVlsiPrivilege, so its enum name is what appears in this list.
         Role.RoleInfo info = get(roleIdX);
         if (!PermissionUtil.isSuperAdmin(vdiCtx) && (Arrays.asList(info.getBase().getPrivileges())
                                                            .contains(AdminPrivilege.FORENSICS.name()))) {
            throw FaultUtil.createInsufficientPermission(apiCtx, id, AdminPrivilege.ADMINISTRATOR, new AccessGroupIdX(ROOT_DN),
                                                         String.format(FORENSIC_RESTRICTION_MSG, "delete"));
         }
         // 5) check if the role is used in some permission
         List<PermissionId> perms = getPermissionIdsByRole(roleIdX, true, null);
         // With checkForPrivileges true, the list is empty whenever the caller lacks
         // GLOBAL_PERMISSION_VIEW. That is why delete enforces that privilege as well; without it
         // this in-use check would always pass.
         if (!perms.isEmpty()) {
            throw FaultUtil.createInvalidRequest("Cannot delete roles assigned to existing Permissions");
         }
         // if role is removed, we will have to update all the references to that role from global LDAP
         // so this should be done before the role gets deleted.
         if (FederationUtil.isPodFederationInitialized()) {
            try {
            removeRoleReferencesFromGlobalFolder(roleIdX);
            } catch (ADAMServerException ase) {
               throw FaultUtil.createUnexpectedFault(ase, "Failed to delete role references from global LDAP");
            }
         }
         // 6) remove role
         try {
            internalRoleMan.removeRole_internal(vdiCtx, roleIdX.getInternalId());
         } catch (ADAMServerException ase) {
            throw FaultUtil.createUnexpectedFault(ase, "Failed to delete internal role");
         }
         // The cache refresh runs after success is set, so a fault there still logs the removed
         // event.
         success = true;
         // Permissions are revoked.  Update the in memory cache.
         permMan.refreshMyPermissions(vdiCtx);
      } finally {
         if (success) {
            logRoleEvent(EventType.ADMIN_ROLE_REMOVED, roleName, null);
         } else {
            logRoleEvent(EventType.ADMIN_ROLE_REMOVE_FAILED, roleName, null);
         }
      }
   }

   public Role.RoleInfo get(RoleId id) {
      return get(id, true);
   }

   public Role.RoleInfo get(RoleId id, boolean checkForPrivileges) {
      return get(id, checkForPrivileges, null);
   }

   /**
    * With checkForPrivileges false, the permission listing is not filtered by the caller's view
    * privilege either.
    */
   public Role.RoleInfo get(RoleId id, boolean checkForPrivileges, DefinedPermissions allDefinedPermissions) {
      Role.RoleInfo info = null;
      AdamRole adamrole = null;
      RoleIdX roleIdX = new RoleIdX(id);

      // 1) Are the caller privileges sufficient ?
      if (checkForPrivileges) {
         PermissionUtil.enforcePrivilege(apiCtx, id, AdminPrivilege.GLOBAL_ROLE_VIEW, "User does not have the correct privileges.");
      }

      try {
         // 2) Does the role exist ?
         adamrole = internalRoleMan.getRoleById_internal(vdiCtx, roleIdX.getInternalId());
         if (adamrole == null) {
            throw FaultUtil.createEntityNotFound(roleIdX, "Role was not found.");
         }
      } catch (ADAMServerException ase) {
         throw FaultUtil.createUnexpectedFault(ase, "Error reading role information from LDAP");
      }

      // 3) Create the RoleInfo object and fill it
      info = createInfoFromRole(roleIdX, adamrole, checkForPrivileges, allDefinedPermissions);

      return info;
   }

   public void update(RoleId id, Map<String, Object> updateMap) throws ADAMServerException {
      boolean success = false;
      String roleName = null;
      List<AdminPrivilege> adamprivileges = new ArrayList<AdminPrivilege>();
      try {
         // 1) Are the caller privileges sufficient ?
         PermissionUtil.enforcePrivilege(apiCtx, id, AdminPrivilege.GLOBAL_ROLE_MANAGEMENT, "User does not have the correct privileges.");
         RoleIdX roleIdX = new RoleIdX(id);
         // 2) Does the role exist ?
         Role.RoleInfo info = get(roleIdX);
         roleName = info.getBase().getName();
         // privileges of the role before the update
         String[] privileges = info.getBase().getPrivileges();

         // 3) check if the role is not part of system built-in roles
         if (info.getData().isBuiltin()) {
            throw FaultUtil.createInvalidRequest("Builtin role %s cannot be modified", roleName);
         }
         // 4) update info
         INFO_UTIL.update(info, updateMap);
         // The names in info come from createInfoFromRole, so they already include implied
         // privileges. evaluatePrivileges keeps the selectable ones, and those become the stored
         // list.
         adamprivileges = evaluatePrivileges(info.getBase().getPrivileges());
         // The check covers both the new list and the list captured before the update. A non-super
         // admin can neither add FORENSICS nor change a role that already has it.
         if (!PermissionUtil.isSuperAdmin(vdiCtx) && (adamprivileges.contains(AdminPrivilege.FORENSICS)
               || Arrays.asList(privileges).contains(AdminPrivilege.FORENSICS.name()))) {
            throw FaultUtil.createInsufficientPermission(apiCtx, id, AdminPrivilege.ADMINISTRATOR, new AccessGroupIdX(ROOT_DN),
                  String.format(FORENSIC_RESTRICTION_MSG, "update"));
         }
         // 5) update role
         String newDescription = StringUtils.trim(info.getBase().getDescription());
         try {
            internalRoleMan.updateRolePrivileges_internal(vdiCtx, roleIdX.getInternalId(), newDescription, adamprivileges);
         } catch (ADAMServerException ase) {
            throw FaultUtil.createUnexpectedFault(ase, "Failed to update role");
         }
         // Success is recorded once the role itself is stored. A fault from the federation steps
         // or the cache refresh still propagates, but the finally block logs the updated event.
         success = true;

         if (FederationUtil.isPodFederationInitialized()) {
            // when pod is federated, we need to check if new privileges are valid for global access groups
            // if the updated role privileges are not valid for global access group, then we need to remove
            // all references to that role in global access groups LDAP folders
            boolean isRoleApplicableToGlobalAccessGroup = adamprivileges.stream().anyMatch(p -> p.isGlobalAccessGroupApplicablePrivilege());
            // FEDERATED_LDAP_MANAGE alone makes the role applicable to local access groups,
            // whether or not it counts as an inventory privilege.
            boolean isRoleApplicableToAccessGroup = adamprivileges.stream().anyMatch(p -> p.isInventoryPrivilege() || p.equals(AdminPrivilege.FEDERATED_LDAP_MANAGE));
            // This flag is set to true, if role has at least one global privilege that is neither an inventory
            // privilege nor applicable to global access groups
            boolean hasGlobalPrivileges = adamprivileges.stream().anyMatch(p -> !p.isGlobalAccessGroupApplicablePrivilege() && !p.isInventoryPrivilege() && p.isGlobalPrivilege());
            // This is read after the update, so the applies-to flags reflect the stored
            // privileges. It is read before the global references are removed below, so its
            // permission list still holds the global access group entries that the next call
            // deletes. A caller without GLOBAL_PERMISSION_VIEW gets no permissions here, and the
            // follow-up steps below then do nothing.
            Role.RoleInfo newRoleInfo = get(roleIdX);
            if (!isRoleApplicableToGlobalAccessGroup) {
               removeRoleReferencesFromGlobalFolder(roleIdX);
            }
            // If the role applied to local access groups but now only applies to global access groups,
            // remove its permissions on local access groups.
            if (info.data.appliesToAccessGroup && !isRoleApplicableToAccessGroup && !hasGlobalPrivileges && isRoleApplicableToGlobalAccessGroup) {
               removePermissionsFromLocalFolder(newRoleInfo);
            }
            // If the role was not applicable to access groups but now it is, then add permission
            // on the root local access group.
            if (!info.data.appliesToAccessGroup && isRoleApplicableToAccessGroup) {
               addDefaultPermissionOnRootLocalFolder(newRoleInfo);
            }
            // If the role was not applicable to global access groups but now it is, then add permission
            // on the root global access group.
            if (!info.data.appliesToGlobalAccessGroup && isRoleApplicableToGlobalAccessGroup) {
               addDefaultPermissionOnRootGlobalFolder(newRoleInfo);
            }
         }
         // Permissions in use may change.  Update the in memory cache.
         permMan.refreshMyPermissions(vdiCtx);
      } finally {
         if (success) {
            logRoleEvent(EventType.ADMIN_ROLE_PRIV_UPDATED, roleName, adamprivileges);
         } else {
            logRoleEvent(EventType.ADMIN_ROLE_PRIV_UPDATE_FAILED, roleName, adamprivileges);
         }
      }

   }

   public Role.RoleInfo[] list() {
      return list(true);
   }

   public Role.RoleInfo[] list(boolean checkPrivilege) {
      // 1) Are the caller privileges sufficient ?
      if (checkPrivilege) {
         PermissionUtil.enforcePrivilege(apiCtx, AdminPrivilege.GLOBAL_ROLE_VIEW, "User does not have the correct privileges.");
      }

      List<Role.RoleInfo> roleList = new ArrayList<Role.RoleInfo>();
      // 2) read all the roles from LDAP
      Map<String, AdminRole> names2roles = null;
      try {
         names2roles = internalRoleMan.getAllRoles_internal(vdiCtx);
      } catch (ADAMServerException ase) {
         throw FaultUtil.createUnexpectedFault(ase, "Failed to read internal roles");
      }

      // 3) remove black listed roles
      for (String roleToRemove : blackListedRoles) {
         // This removal matches only when the map is keyed by lower-cased role names. Blacklisted
         // roles are still returned by get().
         names2roles.remove(roleToRemove.toLowerCase());
      }

      // 4) create RoleInfo for each role
      DefinedPermissions allDefinedPermissions = getAllDefinedPermissions(vdiCtx);

      for (AdamRole role : names2roles.values()) {
         RoleIdX roleIdX = new RoleIdX(role.getCn());
         Role.RoleInfo info = createInfoFromRole(roleIdX, role, true, allDefinedPermissions);
         roleList.add(info);
      }

      return roleList.toArray(new Role.RoleInfo[roleList.size()]);
   }

   /**
    * Translates the VLSI privilege to Admin privilege
    *
    * @param vlsiPrivilege an existing vlsi privilege
    * @return existing internal Admin Privilege (corresponding to the vlsi privilege)
    */
   public static AdminPrivilege vlsiToAdminPrivilege(String vlsiPrivilege) {
      // A null name fails at the switch with NullPointerException, before the valueOf fallback.
      // The MACHINE_* cases must stay the exact inverse of the DESKTOP_* cases in
      // adminToVlsiPrivilege. Internal names such as DESKTOP_VIEW are also accepted through
      // valueOf.
      switch (vlsiPrivilege) {
      case "GLOBAL_MACHINE_REGISTER":
         return AdminPrivilege.GLOBAL_DESKTOP_REGISTER;
      case "MACHINE_MANAGE_OFFLINE_SESSION":
         return AdminPrivilege.DESKTOP_MANAGE_OFFLINE_SESSION;
      case "MACHINE_MANAGE_VDI_SESSION":
         return AdminPrivilege.DESKTOP_MANAGE_VDI_SESSION;
      case "MACHINE_MAINTENANCE":
         return AdminPrivilege.DESKTOP_MAINTENANCE;
      case "MACHINE_USER_MANAGEMENT":
         return AdminPrivilege.DESKTOP_USER_MANAGEMENT;
      case "MACHINE_MANAGEMENT":
         return AdminPrivilege.DESKTOP_MANAGEMENT;
      case "MACHINE_REBOOT":
         return AdminPrivilege.DESKTOP_REBOOT;
      case "MACHINE_VIEW":
         return AdminPrivilege.DESKTOP_VIEW;
      case "MACHINE_SHUTDOWN":
         return AdminPrivilege.DESKTOP_SHUTDOWN;
      default:
         try {
            // valueOf needs the exact enum name, so "pool_view" is rejected as an invalid
            // argument.
            return AdminPrivilege.valueOf(vlsiPrivilege);
         } catch (Exception e) {
            throw FaultUtil.createInvalidArgument("privilege", "%s is not a valid privilege", vlsiPrivilege);
         }
      }
   }

   /**
    * Example: DESKTOP_REBOOT becomes "MACHINE_REBOOT", and vlsiToAdminPrivilege turns that back
    * into DESKTOP_REBOOT. Every other privilege keeps its enum name.
    */
   public static String adminToVlsiPrivilege(AdminPrivilege adminPrivilege) {

      // Place all the special 1-1 mapping within this block
      switch(adminPrivilege) {
      case GLOBAL_DESKTOP_REGISTER:
         return "GLOBAL_MACHINE_REGISTER";
      case DESKTOP_MANAGE_OFFLINE_SESSION:
         return "MACHINE_MANAGE_OFFLINE_SESSION";
      case DESKTOP_MANAGE_VDI_SESSION:
         return "MACHINE_MANAGE_VDI_SESSION";
      case DESKTOP_MAINTENANCE:
         return "MACHINE_MAINTENANCE";
      case DESKTOP_USER_MANAGEMENT:
         return "MACHINE_USER_MANAGEMENT";
      case DESKTOP_MANAGEMENT:
         return "MACHINE_MANAGEMENT";
      case DESKTOP_REBOOT:
         return "MACHINE_REBOOT";
      case DESKTOP_VIEW:
         return "MACHINE_VIEW";
      case DESKTOP_SHUTDOWN:
         return "MACHINE_SHUTDOWN";
      default:
         // break out of the switch stmt to default to trivial translation
         break;
      }

      // Trivial translation
      return adminPrivilege.name();
   }

   /**
    * Returns the permissions that are granted to a given role, optionally checking if caller has view
    * permission to all permissions that are returned.
    *
    * @param roleIdX The id for the role for which we wish to fetch the permissions. Should not be null
    * @param checkForPrivileges if true, returned permissions must be viewable by the caller
    * @param allDefinedPermissions the defined permissions to search; if null they are read from LDAP
    *
    * @return list of permission identifiers
    */
   public List<PermissionId> getPermissionIdsByRole(RoleIdX roleIdX, boolean checkForPrivileges,
                                                    DefinedPermissions allDefinedPermissions) {
      List<PermissionId> retVals = new ArrayList<PermissionId>();
      // A caller without GLOBAL_PERMISSION_VIEW gets an empty list, which looks the same as a role
      // with no permissions.
      if (checkForPrivileges && !PermissionUtil.checkPrivilege(apiCtx, AdminPrivilege.GLOBAL_PERMISSION_VIEW)) {
         return retVals;
      }
      // read all the defined permissions done once to save time.
      if (allDefinedPermissions == null) {
         allDefinedPermissions = getAllDefinedPermissions(vdiCtx);
      }
      // filter the result to include only those having the role of interest
      Map<String, List<AdminPermission>> folderPerms = allDefinedPermissions.getPermissionsForLocalFolders();
      getPermissionsOnLocalFolders(roleIdX, retVals, folderPerms);
      // In case of federated pod deployment check permissions set in global folder also.
      if (FederationUtil.isPodFederationInitialized()) {
         folderPerms = allDefinedPermissions.getPermissionsForGlobalFolders();
         getPermissionsOnGlobalFolder(roleIdX, retVals, folderPerms);
      }
      return retVals;
   }

   private void getPermissionsOnLocalFolders(RoleIdX roleIdX, List<PermissionId> retVals, Map<String,
                                             List<AdminPermission>> folderPerms) {
      for (Map.Entry<String, List<AdminPermission>> perms : folderPerms.entrySet()) {
         // A folder with a null permission list is skipped rather than failing.
         if (perms.getValue() == null) {
            continue;
         }
         for (AdminPermission perm : perms.getValue()) {
            // The role is matched by exact cn, whereas removeRoleReferences compares names
            // case-insensitively.
            if (perm.getRole().getCn().equals(roleIdX.getInternalId())) {
               UserOrGroupIdX userIdX = new UserOrGroupIdX(perm.getUserOrGroupSID());
               AccessGroupIdX folderIdX = new AccessGroupIdX(AccessGroupManager.getDnFromAdamFolderId(apiCtx, perms.getKey()));
               retVals.add(new PermissionIdX(userIdX, roleIdX, folderIdX));
            }
         }
      }
   }

   private void getPermissionsOnGlobalFolder(RoleIdX roleIdX, List<PermissionId> retVals, Map<String,
                                             List<AdminPermission>> folderPerms) {
      for (Map.Entry<String, List<AdminPermission>> perms : folderPerms.entrySet()) {
         if (perms.getValue() == null) {
            continue;
         }
         for (AdminPermission perm : perms.getValue()) {
            if (perm.getRole().getCn().equals(roleIdX.getInternalId())) {
               UserOrGroupIdX userIdX = new UserOrGroupIdX(perm.getUserOrGroupSID());
               GlobalAccessGroupIdX folderIdX = new GlobalAccessGroupIdX(GlobalAccessGroupManager.getDnFromAdamGlobalFolderId(apiCtx,
                     perms.getKey()));
               retVals.add(new PermissionIdX(userIdX, roleIdX, folderIdX));
            }
         }
      }
   }

   private Role.RoleInfo createInfoFromRole(RoleIdX roleIdX, AdamRole adamrole, boolean checkForPrivileges,
                                       DefinedPermissions allDefinedPermissions) {
      Role.RoleInfo info = null;
      info = new Role.RoleInfo();
      Role.RoleBase base = new Role.RoleBase();
      Role.RoleData data = new Role.RoleData();
      AdamPrivilegeTranslator translator = new AdamPrivilegeTranslator();
      boolean appliesToAccessGroup = false;
      // The TreeSet keeps the VLSI names sorted and drops duplicates when several texts imply the
      // same privilege.
      Set<String> privileges = new TreeSet<String>();

      for (String text : adamrole.getPrivilegeTextList()) {

         // Text is lower-cased before translation. Text the translator does not recognize yields
         // null and contributes nothing.
         text = text.toLowerCase();

         Set<AdminPrivilege> adamprivileges = translator.getPrivileges(text);
         if (adamprivileges != null) {
            Set<AdminPrivilege> effectiveprivileges = new HashSet<AdminPrivilege>();
            effectiveprivileges.addAll(adamprivileges);
            for (AdminPrivilege privilege : adamprivileges) {
               // Custom roles expand one level. Built-in roles also get the children of those
               // children. For example, a built-in role holding ADMINISTRATOR gets everything
               // ADMINISTRATOR maps to. If POOL_MANAGEMENT is among those, it also gets the pool
               // privileges mapped under POOL_MANAGEMENT.
               Set<AdminPrivilege> children = privileges2effectives.get(privilege);
               if (children != null) {
                  effectiveprivileges.addAll(children);
                  // Need to add the dependent privileges of privileges inherited from builtin roles
                  if (adamrole.isBuiltInRole()) {
                     for (AdminPrivilege child : children) {
                        Set<AdminPrivilege> dependentPrivileges = privileges2effectives.get(child);
                        if (dependentPrivileges != null) {
                           effectiveprivileges.addAll(dependentPrivileges);
                        }
                     }
                  }
               }
            }
            // The VLSI RoleData needs these as string names
            for (AdminPrivilege privilege : effectiveprivileges) {
               privileges.add(adminToVlsiPrivilege(privilege));
            }
         }
      }

      base.setDescription(adamrole.getDescription());
      base.setName(adamrole.getDisplayName());
      base.setPrivileges(privileges.toArray(new String[privileges.size()]));

      info.setBase(base);

      data.setBuiltin(adamrole.isBuiltInRole());

      List<PermissionId> permissions = getPermissionIdsByRole(roleIdX, checkForPrivileges, allDefinedPermissions);

      data.setPermissions(permissions.toArray(new PermissionId[permissions.size()]));

      // We now have two kinds of roles: inventory roles and admin roles. So when the caller loops through
      // all the roles, this key will serve as a hint of the logical nature of this role
      AdminRole adminRole = (AdminRole) adamrole;
      long count = adminRole.getEffectivePrivileges().stream()
                                                     .filter((p) -> p.isInventoryPrivilege())
                                                     .count();
      if (count != 0) {
         appliesToAccessGroup = true;
      }
      data.setAppliesToAccessGroup(appliesToAccessGroup);

      boolean appliesToGlobalAccessGroup = adminRole.getEffectivePrivileges().stream()
            .anyMatch(p -> p.isGlobalAccessGroupApplicablePrivilege());

      data.setAppliesToGlobalAccessGroup(appliesToGlobalAccessGroup);

      // The type is set only for built-in roles, looked up by exact cn. A built-in cn missing from
      // roleTypeMap leaves the type null.
      if (adamrole.isBuiltInRole()) {
         data.setType(roleTypeMap.get(adamrole.getCn()));
      }

      info.setData(data);
      info.setId(roleIdX);
      info.setRefId(Util.generateUUIDString(adamrole.getCn()));

      return info;
   }

   /**
    * Removes the pool privileges covered by POOL_MANAGEMENT; removing an absent one has no effect.
    */
   private void cleansePoolPrivileges(Set<AdminPrivilege> set) {
      set.remove(AdminPrivilege.POOL_ENABLE);
      set.remove(AdminPrivilege.POOL_ENTITLE);
      set.remove(AdminPrivilege.POOL_SVI_IMAGE_MANAGEMENT);
   }

   /**
    * Removes the machine privileges covered by DESKTOP_MANAGEMENT; DESKTOP_VIEW is kept.
    */
   private void cleanseMachinePrivileges(Set<AdminPrivilege> set) {
      set.remove(AdminPrivilege.DESKTOP_MAINTENANCE);
      set.remove(AdminPrivilege.DESKTOP_USER_MANAGEMENT);
      set.remove(AdminPrivilege.DESKTOP_MANAGE_OFFLINE_SESSION);
      set.remove(AdminPrivilege.DESKTOP_MANAGE_VDI_SESSION);
      set.remove(AdminPrivilege.DESKTOP_REBOOT);
      set.remove(AdminPrivilege.MANAGE_REMOTE_PROCESS);
      set.remove(AdminPrivilege.REMOTE_ASSISTANCE);
      set.remove(AdminPrivilege.DESKTOP_SHUTDOWN);
   }

   private List<AdminPrivilege> evaluatePrivileges(String[] vlsiPrivileges) {
      Set<AdminPrivilege> privilegesSet = new HashSet<AdminPrivilege>();
      if (vlsiPrivileges != null) {
         boolean poolMgmtExists = false;
         boolean machineMgmtExists = false;
         for (String vlsiPrivilege : vlsiPrivileges) {
            AdminPrivilege adprivilege = vlsiToAdminPrivilege(vlsiPrivilege);
            // Privileges that are not selectable are dropped silently, while unknown names fault
            // in vlsiToAdminPrivilege.
            if (adprivilege.isSelectable()) {
               // The flags test the incoming VLSI name, and only for selectable privileges.
               if (vlsiPrivilege.equals("MACHINE_MANAGEMENT")) {
                  machineMgmtExists = true;
               } else if (vlsiPrivilege.equals("POOL_MANAGEMENT")) {
                  poolMgmtExists = true;
               }
               privilegesSet.add(adprivilege);
            }
         }

         // Every role gets GLOBAL_ADMIN_SDK_INTERACTIVE; GLOBAL_ADMIN_UI_INTERACTIVE is added unless
         // the role only has HORIZON_CLOUD_SERVICE.
         if (privilegesSet.size() > 1 || !privilegesSet.contains(AdminPrivilege.HORIZON_CLOUD_SERVICE)) {
            privilegesSet.add(AdminPrivilege.GLOBAL_ADMIN_UI_INTERACTIVE);
         }
         privilegesSet.add(AdminPrivilege.GLOBAL_ADMIN_SDK_INTERACTIVE);

         // We remove any specific privileges that are part of a higher privilege (i.e. MACHINE_MANAGEMENT, POOL_MANAGEMENT)
         // We only want the higher privilege.
         if (poolMgmtExists) {
            cleansePoolPrivileges(privilegesSet);
         }
         if (machineMgmtExists) {
            cleanseMachinePrivileges(privilegesSet);
         }
      }

      // A null array reaches this point with an empty set and faults.
      if (privilegesSet.isEmpty()) {
         throw FaultUtil.createInvalidRequest("At least one selectable privilege must be specified");
      } else {
         List<AdminPrivilege> privilegesList = new ArrayList<AdminPrivilege>();

         // The list order follows HashSet iteration, so it is unspecified.
         for (AdminPrivilege privilege : privilegesSet) {
            privilegesList.add(privilege);
         }

         return privilegesList;
      }
   }

   /**
    * Add a child (lower) privilege to a parent (higher) privilege
    *
    * @param parent higher privilege
    * @param child lower privilege
    *
    */
   private void addChildPrivilege(AdminPrivilege parent, AdminPrivilege child) {
      // The child set is created on first use, and a repeated child collapses into the set.
      Set<AdminPrivilege> children = privileges2effectives.get(parent);
      if (children == null) {
         children = new HashSet<AdminPrivilege>();
         privileges2effectives.put(parent, children);
      }
      children.add(child);
   }

   /**
    * Evaluates effective (implied) privileges for this API. After this
    * call, if privilege X is implied by privilege Y, following method will
    * return true:
    *
    *  1. privileges2effectives.get(Y).contains(X) == true
    */
   private void evaluateEffectivePrivileges() {
      // The administrator is implied to have any global and any inventory privilege;
      // the local administrator only those that are not federated
      for (AdminPrivilege privilege : AdminPrivilege.values()) {
         // ADMINISTRATOR gets every global or inventory privilege, including federated ones and
         // HORIZON_CLOUD_SERVICE. The LOCAL_ variants exclude federated privileges, and
         // LOCAL_ADMINISTRATOR also excludes HORIZON_CLOUD_SERVICE.
         if (privilege.isGlobalPrivilege() || privilege.isInventoryPrivilege()) {
            addChildPrivilege(AdminPrivilege.ADMINISTRATOR, privilege);
            // local Administrator does not get federated privileges nor HORIZON_CLOUD_SERVICE
            if ((!privilege.isFederatedPrivilege()) && (privilege != AdminPrivilege.HORIZON_CLOUD_SERVICE)) {
               addChildPrivilege(AdminPrivilege.LOCAL_ADMINISTRATOR, privilege);
            }
            if (privilege.isViewPrivilege()) {
               addChildPrivilege(AdminPrivilege.ADMINISTRATOR_VIEW, privilege);
               if (!privilege.isFederatedPrivilege()) {
                  addChildPrivilege(AdminPrivilege.LOCAL_ADMINISTRATOR_VIEW, privilege);
               }
            }
         }
      }
      // Inventory view and management only for lone Inventory Administrator
      // that are not Global privileges
      for (AdminPrivilege privilege : AdminPrivilege.values()) {
         if (privilege.isInventoryPrivilege() && (!privilege.isGlobalPrivilege())) {
            addChildPrivilege(AdminPrivilege.INVENTORY_ADMINISTRATOR, privilege);
            if (privilege.isViewPrivilege()) {
               addChildPrivilege(AdminPrivilege.INVENTORY_ADMINISTRATOR_VIEW, privilege);
            }
         }
      }
      // Helpdesk view and management for helpdesk Administrator
      for (AdminPrivilege privilege : AdminPrivilege.values()) {
         if (privilege.isHelpdeskPrivilege()) {
            addChildPrivilege(AdminPrivilege.HELPDESK_ADMINISTRATOR, privilege);
            if (privilege.isViewPrivilege()) {
               addChildPrivilege(AdminPrivilege.HELPDESK_ADMINISTRATOR_VIEW, privilege);
            }
         }
      }
      // Global view and management only for lone Global Administrator
      // that are not Inventory privileges
      for (AdminPrivilege privilege : AdminPrivilege.values()) {
         if (privilege.isGlobalPrivilege() && (!privilege.isInventoryPrivilege())) {
            addChildPrivilege(AdminPrivilege.GLOBAL_ADMINISTRATOR, privilege);
            if (privilege.isViewPrivilege()) {
               addChildPrivilege(AdminPrivilege.GLOBAL_ADMINISTRATOR_VIEW, privilege);
            }
         }
      }

      for (AdminPrivilege privilege : AdminPrivilege.values()) {
         AdminEntity.EntityType type = privilege.getType();
         if (type != null) {
            // Each typed privilege implies its type's VIEW and is implied by its type's
            // MANAGEMENT. A VIEW or MANAGEMENT privilege that carries the type therefore lists
            // itself.
            switch (privilege.getType()) {
            case POOL:
               addChildPrivilege(privilege, AdminPrivilege.POOL_VIEW);
               addChildPrivilege(AdminPrivilege.POOL_MANAGEMENT, privilege);
               break;
            case DESKTOP:
               addChildPrivilege(privilege, AdminPrivilege.DESKTOP_VIEW);
               addChildPrivilege(AdminPrivilege.DESKTOP_MANAGEMENT, privilege);
               break;
            case CVP:
               addChildPrivilege(privilege, AdminPrivilege.CVP_VIEW);
               addChildPrivilege(AdminPrivilege.CVP_MANAGEMENT, privilege);
               break;
            case UDD:
               addChildPrivilege(privilege, AdminPrivilege.UDD_VIEW);
               addChildPrivilege(AdminPrivilege.UDD_MANAGEMENT, privilege);
               break;
            default:
               break;
            }
         }

      }

      // Add privilege dependencies.
      addChildPrivilege(AdminPrivilege.GLOBAL_ROLE_PERMISSION_MANAGEMENT, AdminPrivilege.GLOBAL_ROLE_VIEW);
      // The map holds direct children only and is not followed transitively for custom roles. Each
      // dependency must therefore be listed against its parent directly, as GLOBAL_ROLE_VIEW is
      // here.
      addChildPrivilege(AdminPrivilege.GLOBAL_ROLE_PERMISSION_MANAGEMENT, AdminPrivilege.GLOBAL_ROLE_MANAGEMENT);
      addChildPrivilege(AdminPrivilege.GLOBAL_ROLE_PERMISSION_MANAGEMENT, AdminPrivilege.GLOBAL_PERMISSION_VIEW);
      addChildPrivilege(AdminPrivilege.GLOBAL_ROLE_PERMISSION_MANAGEMENT, AdminPrivilege.GLOBAL_PERMISSION_MANAGEMENT);
      addChildPrivilege(AdminPrivilege.GLOBAL_ROLE_MANAGEMENT, AdminPrivilege.GLOBAL_ROLE_VIEW);

      addChildPrivilege(AdminPrivilege.GLOBAL_PERMISSION_MANAGEMENT, AdminPrivilege.GLOBAL_PERMISSION_VIEW);
      addChildPrivilege(AdminPrivilege.FEDERATED_SESSIONS_MANAGE, AdminPrivilege.FEDERATED_SESSIONS_VIEW);

      addChildPrivilege(AdminPrivilege.LCM_MANAGEMENT, AdminPrivilege.LCM_VIEW);
      addChildPrivilege(AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, AdminPrivilege.GLOBAL_CONFIG_VIEW);
      addChildPrivilege(AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, AdminPrivilege.GLOBAL_CVP_PUBLICATION);
      // All privileges of type ALL require GLOBAL_ADMIN_UI_INTERACTIVE except HORIZON_CLOUD_SERVICE.
      for (AdminPrivilege privilege : privileges2effectives.keySet()) {
         if (privilege.getType() == AdminEntity.EntityType.ALL && privilege != AdminPrivilege.HORIZON_CLOUD_SERVICE) {
            addChildPrivilege(privilege, AdminPrivilege.GLOBAL_ADMIN_UI_INTERACTIVE);
         }
      }
      addChildPrivilege(AdminPrivilege.FOLDER_MANAGEMENT, AdminPrivilege.FOLDER_VIEW);
      addChildPrivilege(AdminPrivilege.FOLDER_MANAGEMENT, AdminPrivilege.GLOBAL_ROLE_VIEW);
      addChildPrivilege(AdminPrivilege.FOLDER_MANAGEMENT, AdminPrivilege.GLOBAL_PERMISSION_VIEW);

      addChildPrivilege(AdminPrivilege.FEDERATED_LDAP_MANAGE, AdminPrivilege.FEDERATED_LDAP_VIEW);
      addChildPrivilege(AdminPrivilege.FEDERATED_LDAP_MANAGE, AdminPrivilege.POOL_VIEW);
      addChildPrivilege(AdminPrivilege.FEDERATED_LDAP_MANAGE, AdminPrivilege.DESKTOP_VIEW);
      addChildPrivilege(AdminPrivilege.FEDERATED_LDAP_MANAGE, AdminPrivilege.UDD_VIEW);

      // Adding children to a privilege that is already a key only changes its set, so iterating
      // keySet here does not disturb the map. A call that registers a new parent inside this loop
      // would throw ConcurrentModificationException. Only parents registered above this point get
      // the four inventory view privileges.
      for (AdminPrivilege privilege : privileges2effectives.keySet()) {
         if (privilege.isInventoryPrivilege()) {
            addChildPrivilege(privilege, AdminPrivilege.POOL_VIEW);
            addChildPrivilege(privilege, AdminPrivilege.DESKTOP_VIEW);
            addChildPrivilege(privilege, AdminPrivilege.CVP_VIEW);
            addChildPrivilege(privilege, AdminPrivilege.UDD_VIEW);
         }
      }

      addChildPrivilege(AdminPrivilege.MANAGE_CERTIFICATES, AdminPrivilege.GLOBAL_CONFIG_VIEW);

      addChildPrivilege(AdminPrivilege.HORIZON_CLOUD_SERVICE, AdminPrivilege.GLOBAL_CVP_REGISTER);
      addChildPrivilege(AdminPrivilege.HORIZON_CLOUD_SERVICE, AdminPrivilege.GLOBAL_CONFIG_VIEW);
      addChildPrivilege(AdminPrivilege.HORIZON_CLOUD_SERVICE, AdminPrivilege.POOL_VIEW);
      addChildPrivilege(AdminPrivilege.HORIZON_CLOUD_SERVICE, AdminPrivilege.SUBSCRIPTION_LICENSE_ADD);
      addChildPrivilege(AdminPrivilege.HORIZON_CLOUD_SERVICE, AdminPrivilege.CLOUD_ADMIN);
      addChildPrivilege(AdminPrivilege.CLOUD_ON_BOARDING_MANAGEMENT, AdminPrivilege.CLOUD_OPS_MANAGEMENT);
   }

   private void logRoleEvent(EventType ev, String roleName, List<AdminPrivilege> privileges) {
      Event event = null;
      // roleName may be null when the operation failed before the role was read.
      event = events.create(ev, apiCtx);
      event.put(EventAttribute.PROP_ROLE_NAME, roleName);
      // privileges attribute is set only for event related to adding or updating role.
      // For remove role, No need to set privileges attribute
      if ((privileges != null) && (privileges.size() > 0)) {
         AdamPrivilegeTranslator translator = new AdamPrivilegeTranslator();
         Set<String> privList = translator.getPrivilegeDisplayText(privileges);
         String sb = String.join(", ", privList);
         event.put(EventAttribute.PROP_PRIVILEGE_NAME, sb);
      }
      events.send(event);
   }

   public String getRoleNameById(RoleIdX roleIdX) {

      AdamRole adamrole = null;
      try {
         adamrole = internalRoleMan.getRoleById_internal(vdiCtx, roleIdX.getInternalId());
         if (adamrole == null) {
            throw FaultUtil.createEntityNotFound(roleIdX, "Role was not found.");
         }
      } catch (ADAMServerException ase) {
         throw FaultUtil.createUnexpectedFault(ase, "Error reading role information from LDAP");
      }

      // Returns the display name, which createInfoFromRole also reports as the role name.
      return adamrole.getDisplayName();
   }

   public void removeRoleReferencesFromGlobalFolder(RoleIdX roleIdX) throws ADAMServerException {
      GlobalAccessGroupManager globalAccessGroupMan = new GlobalAccessGroupManager(apiCtx);
      // Every global access group is visited, and on each only the local pod's assignments are
      // examined.
      GlobalAccessGroup.GlobalAccessGroupInfo[] globalAccessGroupInfo = globalAccessGroupMan.list();
      for (int i = 0; i < globalAccessGroupInfo.length; i++) {
         removeRoleReferences(roleIdX, new GlobalAccessGroupIdX(globalAccessGroupInfo[i].id));
      }
   }

   private void removeRoleReferences(RoleIdX roleIdX, GlobalAccessGroupIdX globalAccessGroupIdX) throws ADAMServerException {
      AdamPodAdminRoleAssignmentManager podAdminRoleAssignmentMan = AdamPodAdminRoleAssignmentManager.getInstance();
      List<AdamPodAdminRoleAssignment> podAdminRoleAssignement = podAdminRoleAssignmentMan
            .getLocalPodAssignmentsOnFolder(vdiCtx, globalAccessGroupIdX.getAdamFolderId());

      for (AdamPodAdminRoleAssignment assignment : podAdminRoleAssignement) {
         // The role's internal id is matched case-insensitively against the assignment's role
         // name.
         if (roleIdX.getInternalId().equalsIgnoreCase(assignment.getAdminRoleName())) {
            podAdminRoleAssignmentMan.removePodAdminRoleAssignment(vdiCtx, assignment.getCn(), globalAccessGroupIdX.getAdamFolderId());
         }
      }
   }

   private void removePermissionsFromLocalFolder(Role.RoleInfo info) throws ADAMServerException {
      PermissionId permIds[] = info.getData().getPermissions();
      if (permIds.length == 0) {
         return;
      }
      for (PermissionId permId : permIds) {
         PermissionIdX permIdX = new PermissionIdX(permId);
         // Only permissions on local access groups are removed; entries without a local access
         // group id are left as they are.
         if (permIdX.getAccessGroupId() != null) {
            String folderDN = permIdX.getAccessGroupId().getInternalId();
            String member = Utility.buildMemberAttribute(permIdX.getUserOrGroupId().getInternalId());
            AdamRoleManager.getInstance().removeRoleMember(vdiCtx, new RoleIdX(info.getId()).getInternalId(), folderDN, member);
         }
      }
   }

   /**
    * For each user or group that has a permission with this role on a global access group but none
    * on a local access group, adds the user or group as a member of the role on the root local access group.
    *
    * @param info Info of the role for which default permission shall be set on the root local access group
    */
   private void addDefaultPermissionOnRootLocalFolder(Role.RoleInfo info) throws ADAMServerException {
      PermissionId permIds[] = info.getData().getPermissions();

      // With no permissions there is no user or group to add, so LDAP is not touched.
      if (permIds.length == 0) {
         return;
      }

      // set of unique userOrGroupIds
      Set<String> userOrGroupIds = new HashSet<>();

      // list of permissions that role has
      List<PermissionIdX> permList = new ArrayList<>();

      // fill up both userorgroupIds and permList
      for (PermissionId permId : permIds) {
         PermissionIdX permIdX = new PermissionIdX(permId);
         userOrGroupIds.add(permIdX.getUserOrGroupId().getInternalId());
         permList.add(permIdX);
      }

      // Now for each unique userOrGroupId, check if there exists a permission set on
      // folder of global access group but no permission on local access group.
      // If such permission exists, then set permission on root local folder
      for (String userOrGroupId : userOrGroupIds) {
         boolean hasPemissionOnGlobalAG = permList.stream().anyMatch(
                                                                     permIdX1 -> permIdX1.getUserOrGroupId().getInternalId().equals(userOrGroupId) &&
                                                                                 permIdX1.getGlobalAccessGroupId() != null);
         boolean hasPemissionOnLocalAG = permList.stream().anyMatch(
                                                                    permIdX1 -> permIdX1.getUserOrGroupId().getInternalId().equals(userOrGroupId) &&
                                                                                permIdX1.getAccessGroupId() != null);
         // Example: a user with this role only on a global access group is added on the root local
         // access group. A user who already holds it on any local access group is left alone.
         if (hasPemissionOnGlobalAG && !hasPemissionOnLocalAG) {
            String member = Utility.buildMemberAttribute(userOrGroupId);
            AdamRoleManager.getInstance().appendRoleMember(vdiCtx, new RoleIdX(info.getId()).getInternalId(), AccessGroupManager.getRootDn(), member);
         }
      }
   }

   /**
    * Adds the user or group to the local pod's assignment of the role on the root global access group,
    * creating the assignment if it does not exist yet.
    *
    * @param roleIdX The role for which the permission shall be made
    * @param userOrGroupId The user or group Id for which permission shall be made
    */
   private void addPermissionOnRootGlobalFolder(RoleIdX roleIdX, String userOrGroupId) throws ADAMServerException {
      // This fixed DN names the root global access group, as ROOT_DN does for the local root.
      String rootFolderId = new GlobalAccessGroupIdX("OU=Groups,DC=vdiglobal,DC=vmware,DC=int").getAdamFolderId();
      AdamPodAdminRoleAssignmentManager podAdminAssignmentMan = AdamPodAdminRoleAssignmentManager.getInstance();

      AdamPodAdminRoleAssignment assignment = podAdminAssignmentMan.getAdamPodAdminRoleAssignment(vdiCtx, rootFolderId, roleIdX.getInternalId());

      List<String> members = new ArrayList<>();
      members.add(Utility.buildMemberAttribute(userOrGroupId));
      // An existing local-pod assignment on the root global folder gets the member appended.
      // Otherwise a new assignment is created under a random UUID cn for the local pod.
      if (assignment != null) {
         podAdminAssignmentMan.addMembers(vdiCtx, assignment.getCn(), members, rootFolderId);
      } else {
         assignment = new AdamPodAdminRoleAssignment(UUID.randomUUID().toString(),
                                                     podAdminAssignmentMan.getGlobalAccessGroupRootDir(vdiCtx, rootFolderId),
                                                     FederationUtil.getLMVLocalPodGuid(), roleIdX.getInternalId(), getRoleNameById(roleIdX), members, null);
         podAdminAssignmentMan.create(vdiCtx, assignment);
      }
   }

   /*
    * For each user or group that has a permission with this role on a local access group but none
    * on a global access group, adds a permission on the root global access group.
    *
    * @param info Info of the role for which default permission shall be set on the root global access group.
    */
   public void addDefaultPermissionOnRootGlobalFolder(Role.RoleInfo info) throws ADAMServerException {
      PermissionId permIds[] = info.getData().getPermissions();
      if (permIds.length == 0) {
         return;
      }

      // Fill unique user/groups in a set and list of permissions in a list
      Set<String> userOrGroupIds = new HashSet<>();
      List<PermissionIdX> permList = new ArrayList<>();
      for (PermissionId permId : permIds) {
         PermissionIdX permIdX = new PermissionIdX(permId);
         userOrGroupIds.add(permIdX.getUserOrGroupId().getInternalId());
         // A copy is stored in the list, separate from the permIdX used for the set.
         permList.add(new PermissionIdX(permIdX));
      }

      // Now for each unique userOrGroupId, check if there exists a permission set on
      // local access group but no permission on global access group.
      // If such permission exists, then set permission on root global folder

      for (String userOrGroupId : userOrGroupIds) {
         boolean hasPemissionOnLocalAG = permList.stream().anyMatch(
                                                                    permIdX1 -> permIdX1.getUserOrGroupId().getInternalId().equals(userOrGroupId) &&
                                                                                permIdX1.getAccessGroupId() != null);
         boolean hasPemissionOnGlobalAG = permList.stream().anyMatch(
                                                                     permIdX1 -> permIdX1.getUserOrGroupId().getInternalId().equals(userOrGroupId) &&
                                                                                 permIdX1.getGlobalAccessGroupId() != null);
         // Example: a user with this role only on a local access group gets it on the root global
         // access group. A user who already holds it on any global access group is left alone.
         if (hasPemissionOnLocalAG && !hasPemissionOnGlobalAG) {
            addPermissionOnRootGlobalFolder(new RoleIdX(info.getId()), userOrGroupId);
         }
      }
   }

   /**
    * The parameter shadows the field of the same name; callers in this class pass that field.
    */
   public DefinedPermissions getAllDefinedPermissions(VDIContext vdiCtx) {
      DefinedPermissions retval;
      try {
         retval = internalPermMan.getAllDefinedPermissions_internal(vdiCtx);
      } catch (ADAMServerException ase) {
         throw FaultUtil.createUnexpectedFault(ase, "Could not read defined permissions");
      }
      return retval;
   }
}
