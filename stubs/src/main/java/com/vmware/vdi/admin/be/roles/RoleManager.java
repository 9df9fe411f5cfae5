// Stand-in for the product's admin roles library (no registry serves it): roles and permissions kept in memory; written from its callers.
package com.vmware.vdi.admin.be.roles;

import com.vmware.vdi.adamwrapper.ldap.VDIContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RoleManager {
   private static final RoleManager INSTANCE = new RoleManager();

   public static RoleManager getInstance() {
      return INSTANCE;
   }

   public List<AdminPrivilege> getAllPrevileges(VDIContext context) {
      return new ArrayList<>(Arrays.asList(AdminPrivilege.values()));
   }

   /** The privilege's name in the API. */
   public static String adminToVlsiPrivilege(AdminPrivilege privilege) {
      return privilege.name();
   }
}
