// Stand-in for the admin library's role (no registry serves it): written from its callers.
package com.vmware.vdi.admin.be.roles;

import java.util.Set;

public class AdminRole {
   private final String id;
   private final Set<AdminPrivilege> effectivePrivileges;

   public AdminRole(String id, Set<AdminPrivilege> effectivePrivileges) {
      this.id = id;
      this.effectivePrivileges = effectivePrivileges;
   }

   public String getId() {
      return id;
   }

   public String getCn() {
      return id;
   }

   public Set<AdminPrivilege> getEffectivePrivileges() {
      return effectivePrivileges;
   }
}
