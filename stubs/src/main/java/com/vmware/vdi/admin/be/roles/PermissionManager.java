// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.admin.be.roles;

import java.util.Set;

public class PermissionManager {
   public static final String ROOT_DN = "ROOT_DN";

   public static PermissionManager getInstance() { return null; }
   public boolean testAllRequiredPermissinos(Set<AdminPrivilege> arg0, Object[] arg1) { return false; }
   public boolean testAtleastOneRequiredPrivilege(Set<AdminPrivilege> arg0, Object[] arg1) { return false; }
}
