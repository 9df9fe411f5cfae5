// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.admin.be.roles;

public class PermissionManager_internal {

   public static PermissionManager_internal getInstance() { return null; }
}
