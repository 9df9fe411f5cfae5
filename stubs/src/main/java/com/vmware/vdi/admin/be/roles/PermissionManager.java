// Stand-in for the product's admin roles library (no registry serves it): roles and permissions kept in memory; written from its callers.
package com.vmware.vdi.admin.be.roles;

import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class PermissionManager {
   private static final String ROOT_DN = PermissionManager_internal.ROOT_FOLDER;
   private static final PermissionManager INSTANCE = new PermissionManager();

   public static PermissionManager getInstance() {
      return INSTANCE;
   }

   public DefinedPermissions getAllDefinedPermissions(VDIContext context) throws ADAMServerException {
      return PermissionManager_internal.getInstance().getAllDefinedPermissions_internal(context);
   }

   /** The permissions that grant the Administrators role on the root folder. */
   public List<AdminPermission> getSuperPermissions(VDIContext context) throws ADAMServerException {
      List<AdminPermission> supers = new ArrayList<>();
      List<AdminPermission> root = getAllDefinedPermissions(context).getPermissionsForLocalFolders().get(ROOT_DN);
      if (root != null) {
         for (AdminPermission p : root) {
            if (RoleManager_internal.ADMINISTRATORS.equalsIgnoreCase(p.getRole().getId())) {
               supers.add(p);
            }
         }
      }
      return supers;
   }

   public MyPermission getMyPermissions(VDIContext context) throws ADAMServerException {
      PermissionManager_internal internal = PermissionManager_internal.getInstance();
      return new MyPermission(internal.getEffectiveLocalFolderPrivileges_internal(context),
            internal.getEffectiveGlobalFolderPrivileges_internal(context));
   }

   /**
    * Works the user's permissions out again and keeps them with the context; a failure to read them
    * is an IllegalStateException.
    */
   public void refreshMyPermissions(VDIContext context) {
      try {
         context.setMyPermissions(getMyPermissions(context));
      } catch (ADAMServerException e) {
         throw new IllegalStateException(e.getMessage(), e);
      }
   }

   public boolean hasPrivilegeOnAnyFolder(VDIContext context, AdminPrivilege privilege) throws ADAMServerException {
      for (Set<AdminPrivilege> p : PermissionManager_internal.getInstance()
            .getEffectiveLocalFolderPrivileges_internal(context).values()) {
         if (p.contains(privilege)) {
            return true;
         }
      }
      return false;
   }

   public boolean testAllRequiredPermissinos(Set<AdminPrivilege> held, Object[] required) {
      return held != null && held.containsAll(Arrays.asList(required));
   }

   public boolean testAtleastOneRequiredPrivilege(Set<AdminPrivilege> held, Object[] required) {
      if (held == null) {
         return false;
      }
      for (Object r : required) {
         if (held.contains(r)) {
            return true;
         }
      }
      return false;
   }
}
