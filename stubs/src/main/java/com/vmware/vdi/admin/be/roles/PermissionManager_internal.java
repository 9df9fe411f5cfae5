// Stand-in for the product's admin roles library (no registry serves it): roles and permissions kept in memory; written from its callers.
package com.vmware.vdi.admin.be.roles;

import com.vmware.vdi.adamwrapper.adam.AdamPodAdminRoleAssignmentManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.AdamPodAdminRoleAssignment;
import com.vmware.vdi.adamwrapper.objects.AdamRole;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.common.winauth.DomainUsers;
import com.vmware.vdi.common.winauth.WinAuthException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The permissions of the pod: a role granted to a user or group SID on a folder. Folder ids that
 * start with "global" are the global folders of the pod federation; "/" is the root folder, and the
 * root global folder of a grant marked global. The grants on global access groups are the members of
 * the pod admin role assignments; a global folder's id is its lowercased name.
 */
public class PermissionManager_internal {
   public static final String ROOT_FOLDER = "/";
   private static final PermissionManager_internal INSTANCE = new PermissionManager_internal();

   private static class Grant {
      final String sid;
      final String folderId;
      final String roleCn;
      final boolean global;

      Grant(String sid, String folderId, String roleCn) {
         this(sid, folderId, roleCn, isGlobal(folderId));
      }

      Grant(String sid, String folderId, String roleCn, boolean global) {
         this.sid = sid;
         this.folderId = folderId;
         this.roleCn = roleCn;
         this.global = global;
      }
   }

   private final List<Grant> grants = new CopyOnWriteArrayList<>();

   /**
    * At start the users the domain's settings name as administrators hold Administrators on the root
    * folder and on the root global folder, as the installed pod's first administrator does.
    */
   private PermissionManager_internal() {
      for (String sid : DomainUsers.getAdministratorSids()) {
         grants.add(new Grant(sid, ROOT_FOLDER, RoleManager_internal.ADMINISTRATORS));
         grants.add(new Grant(sid, ROOT_FOLDER, RoleManager_internal.ADMINISTRATORS, true));
      }
   }

   public static PermissionManager_internal getInstance() {
      return INSTANCE;
   }

   public void createPermission_internal(VDIContext context, String sid, String folderId, String roleCn)
         throws ADAMServerException {
      if (RoleManager_internal.getInstance().role(roleCn) == null) {
         throw new ADAMServerException("No role " + roleCn);
      }
      for (Grant g : grants) {
         if (g.sid.equalsIgnoreCase(sid) && g.folderId.equalsIgnoreCase(folderId)
               && g.roleCn.equalsIgnoreCase(roleCn) && g.global == isGlobal(folderId)) {
            throw new ADAMServerException("Permission already exists");
         }
      }
      grants.add(new Grant(sid, folderId, roleCn));
   }

   public void removePermission_internal(VDIContext context, String sid, String folderId, String roleCn)
         throws ADAMServerException {
      boolean removed = grants.removeIf(g -> g.sid.equalsIgnoreCase(sid) && g.folderId.equalsIgnoreCase(folderId)
            && g.roleCn.equalsIgnoreCase(roleCn) && g.global == isGlobal(folderId));
      if (!removed) {
         throw new ADAMServerException("No such permission");
      }
   }

   public DefinedPermissions getAllDefinedPermissions_internal(VDIContext context) throws ADAMServerException {
      Map<String, List<AdminPermission>> local = new LinkedHashMap<>();
      Map<String, List<AdminPermission>> global = new LinkedHashMap<>();
      RoleManager_internal roles = RoleManager_internal.getInstance();
      for (Grant g : allGrants(context)) {
         AdamRole role = roles.role(g.roleCn);
         if (role == null) {
            continue;
         }
         AdminPermission permission = new AdminPermission(g.sid, roles.toAdminRole(role),
               new AdminEntity(g.folderId, AdminEntity.EntityType.FOLDER));
         (g.global ? global : local).computeIfAbsent(g.folderId, f -> new ArrayList<>()).add(permission);
      }
      return new DefinedPermissions(local, global);
   }

   /** The privileges the user holds on the local root folder. */
   public Set<AdminPrivilege> getEffectiveGlobalPrivileges_internal(VDIContext context) throws ADAMServerException {
      Set<AdminPrivilege> privileges = getEffectivePrivilegesForFolder_internal(context, ROOT_FOLDER);
      return privileges == null ? EnumSet.noneOf(AdminPrivilege.class) : privileges;
   }

   /** The privileges the user holds on the folder, or null when no permission names the folder. */
   public Set<AdminPrivilege> getEffectivePrivilegesForFolder_internal(VDIContext context, String folderId)
         throws ADAMServerException {
      return privilegesByFolder(context, false).get(folderId);
   }

   public Map<String, Set<AdminPrivilege>> getEffectiveLocalFolderPrivileges_internal(VDIContext context)
         throws ADAMServerException {
      return privilegesByFolder(context, false);
   }

   public Map<String, Set<AdminPrivilege>> getEffectiveGlobalFolderPrivileges_internal(VDIContext context)
         throws ADAMServerException {
      return privilegesByFolder(context, true);
   }

   public Set<AdminPrivilege> getEffectiveGlobalFolderPrivileges_internal(VDIContext context, String folderId)
         throws ADAMServerException {
      return privilegesByFolder(context, true).get(folderId);
   }

   public Set<AdminPrivilege> getEffectiveRootGlobalFolderPrivileges_internal(VDIContext context)
         throws ADAMServerException {
      Set<AdminPrivilege> privileges = new HashSet<>();
      for (Set<AdminPrivilege> p : privilegesByFolder(context, true).values()) {
         privileges.addAll(p);
      }
      return privileges;
   }

   private Map<String, Set<AdminPrivilege>> privilegesByFolder(VDIContext context, boolean global)
         throws ADAMServerException {
      Set<String> sids;
      try {
         sids = context == null || context.getUserContext() == null ? Collections.emptySet()
               : context.getUserContext().getUserSIDs();
      } catch (WinAuthException e) {
         throw new ADAMServerException("Unable to read the user's SIDs", e);
      }
      RoleManager_internal roles = RoleManager_internal.getInstance();
      Map<String, Set<AdminPrivilege>> byFolder = new LinkedHashMap<>();
      for (Grant g : allGrants(context)) {
         AdamRole role = roles.role(g.roleCn);
         if (role != null && g.global == global && sids.contains(g.sid)) {
            byFolder.computeIfAbsent(g.folderId, f -> EnumSet.noneOf(AdminPrivilege.class))
                  .addAll(roles.toAdminRole(role).getEffectivePrivileges());
         }
      }
      return byFolder;
   }

   /** The grants kept here and those the pod admin role assignments give their members. */
   private List<Grant> allGrants(VDIContext context) throws ADAMServerException {
      List<Grant> all = new ArrayList<>(grants);
      AdamPodAdminRoleAssignmentManager assignments = AdamPodAdminRoleAssignmentManager.getInstance();
      String root = assignments.getGlobalAccessGroupRootDir(context, ROOT_FOLDER);
      for (AdamPodAdminRoleAssignment a : assignments.getAllAssignments(context)) {
         String folderId = a.getFolder().equalsIgnoreCase(root) ? ROOT_FOLDER
               : Utility.getCnFromDn(a.getFolder()).toLowerCase();
         for (String member : a.getMembers()) {
            all.add(new Grant(Utility.getCnFromDn(member), folderId, a.getAdminRoleName(), true));
         }
      }
      return all;
   }

   private static boolean isGlobal(String folderId) {
      return folderId.startsWith("global");
   }
}
