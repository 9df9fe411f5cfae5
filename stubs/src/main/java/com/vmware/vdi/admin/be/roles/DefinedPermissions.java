// Stand-in for the product's admin roles library (no registry serves it): roles and permissions kept in memory; written from its callers.
package com.vmware.vdi.admin.be.roles;

import java.util.List;
import java.util.Map;

/** Every permission of the pod, by folder id: local folders and global (federation) folders. */
public class DefinedPermissions {
   private final Map<String, List<AdminPermission>> permissionsForLocalFolders;
   private final Map<String, List<AdminPermission>> permissionsForGlobalFolders;

   public DefinedPermissions(Map<String, List<AdminPermission>> permissionsForLocalFolders,
         Map<String, List<AdminPermission>> permissionsForGlobalFolders) {
      this.permissionsForLocalFolders = permissionsForLocalFolders;
      this.permissionsForGlobalFolders = permissionsForGlobalFolders;
   }

   public Map<String, List<AdminPermission>> getPermissionsForLocalFolders() {
      return permissionsForLocalFolders;
   }

   public Map<String, List<AdminPermission>> getPermissionsForGlobalFolders() {
      return permissionsForGlobalFolders;
   }
}
