// Stand-in for the product's admin roles library (no registry serves it): roles and permissions kept in memory; written from its callers.
package com.vmware.vdi.admin.be.roles;

import java.util.Map;
import java.util.Set;

/** The privileges a signed-in user holds, by folder id. */
public class MyPermission {
   private final Map<String, Set<AdminPrivilege>> effectivePrivileges;
   private final Map<String, Set<AdminPrivilege>> effectiveGlobalFolderPrivileges;

   public MyPermission(Map<String, Set<AdminPrivilege>> effectivePrivileges,
         Map<String, Set<AdminPrivilege>> effectiveGlobalFolderPrivileges) {
      this.effectivePrivileges = effectivePrivileges;
      this.effectiveGlobalFolderPrivileges = effectiveGlobalFolderPrivileges;
   }

   public Map<String, Set<AdminPrivilege>> getEffectivePrivileges() {
      return effectivePrivileges;
   }

   public Map<String, Set<AdminPrivilege>> getEffectiveGlobalFolderPrivileges() {
      return effectiveGlobalFolderPrivileges;
   }
}
