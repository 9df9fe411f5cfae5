// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.admin.be.roles;

import java.util.Map;
import java.util.Set;

public class MyPermission {

   public Map<String, Set<AdminPrivilege>> getEffectivePrivileges() { return null; }
   public Map<String, Set<AdminPrivilege>> getEffectiveGlobalFolderPrivileges() { return null; }
}
