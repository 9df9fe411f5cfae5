// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.admin.be.roles;

import java.util.List;
import java.util.Map;

public class DefinedPermissions {

   public Map<String, List<AdminPermission>> getPermissionsForLocalFolders() { return null; }
   public Map<String, List<AdminPermission>> getPermissionsForGlobalFolders() { return null; }
}
