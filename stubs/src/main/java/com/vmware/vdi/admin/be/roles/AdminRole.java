
package com.vmware.vdi.admin.be.roles;

import com.vmware.vdi.adamwrapper.objects.AdamRole;

import java.util.Set;

/** A role with the privileges it grants, its own and those they imply. */
public class AdminRole extends AdamRole {
   private final Set<AdminPrivilege> effectivePrivileges;

   public AdminRole(AdamRole role, Set<AdminPrivilege> effectivePrivileges) {
      super(role.getCn(), role.getDn(), role.getDisplayName(), role.getDescription(), role.isBuiltInRole(),
            role.getPrivilegeTextList());
      this.effectivePrivileges = effectivePrivileges;
   }

   public String getId() {
      return getCn();
   }

   public Set<AdminPrivilege> getEffectivePrivileges() {
      return effectivePrivileges;
   }
}
