// Stand-in for the product's admin roles library (no registry serves it): roles and permissions kept in memory; written from its callers.
package com.vmware.vdi.admin.be.roles;

import com.vmware.vdi.adamwrapper.exceptions.ADAMObjectAlreadyExistsException;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.AdamRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The administrator roles by cn. The built-in roles are Administrators (every privilege) and
 * Administrators (Read only) (every view privilege).
 */
public class RoleManager_internal {
   public static final String ADMINISTRATORS = "Administrators";
   public static final String ADMINISTRATORS_READ_ONLY = "Administrators (Read only)";
   private static final RoleManager_internal INSTANCE = new RoleManager_internal();

   private final Map<String, AdamRole> roles = new ConcurrentHashMap<>();

   private RoleManager_internal() {
      put(new AdamRole(ADMINISTRATORS, dn(ADMINISTRATORS), ADMINISTRATORS, null, true,
            texts(EnumSet.of(AdminPrivilege.ADMINISTRATOR))));
      put(new AdamRole(ADMINISTRATORS_READ_ONLY, dn(ADMINISTRATORS_READ_ONLY), ADMINISTRATORS_READ_ONLY, null, true,
            texts(EnumSet.of(AdminPrivilege.ADMINISTRATOR_VIEW))));
   }

   public static RoleManager_internal getInstance() {
      return INSTANCE;
   }

   /** The role with its effective privileges (an AdminRole, as the callers read it); null if none. */
   public AdamRole getRoleById_internal(VDIContext context, String cn) throws ADAMServerException {
      AdamRole role = roles.get(key(cn));
      return role == null ? null : toAdminRole(role);
   }

   public Map<String, AdminRole> getAllRoles_internal(VDIContext context) throws ADAMServerException {
      Map<String, AdminRole> all = new LinkedHashMap<>();
      for (AdamRole role : roles.values()) {
         all.put(role.getCn(), toAdminRole(role));
      }
      return all;
   }

   public void createRole_internal(VDIContext context, String cn, String displayName, String description,
         List<AdminPrivilege> privileges) throws ADAMServerException {
      if (roles.containsKey(key(cn))) {
         throw new ADAMObjectAlreadyExistsException("Role " + cn + " already exists");
      }
      put(new AdamRole(cn, dn(cn), displayName, description, false, texts(privileges)));
   }

   public void updateRolePrivileges_internal(VDIContext context, String cn, String description,
         List<AdminPrivilege> privileges) throws ADAMServerException {
      AdamRole role = existing(cn);
      put(new AdamRole(role.getCn(), role.getDn(), role.getDisplayName(), description, role.isBuiltInRole(),
            texts(privileges)));
   }

   public void removeRole_internal(VDIContext context, String cn) throws ADAMServerException {
      if (existing(cn).isBuiltInRole()) {
         throw new ADAMServerException("Built-in role " + cn + " cannot be removed");
      }
      roles.remove(key(cn));
   }

   /** The role with the privileges its privilege texts grant. */
   AdminRole toAdminRole(AdamRole role) {
      AdamPrivilegeTranslator translator = new AdamPrivilegeTranslator();
      Set<AdminPrivilege> privileges = EnumSet.noneOf(AdminPrivilege.class);
      for (String text : role.getPrivilegeTextList()) {
         Set<AdminPrivilege> p = translator.getPrivileges(text);
         if (p != null) {
            privileges.addAll(p);
         }
      }
      return new AdminRole(role, effective(privileges));
   }

   AdamRole role(String cn) {
      return cn == null ? null : roles.get(key(cn));
   }

   /** ADMINISTRATOR grants every privilege, ADMINISTRATOR_VIEW every view privilege. */
   private static Set<AdminPrivilege> effective(Set<AdminPrivilege> privileges) {
      Set<AdminPrivilege> effective = EnumSet.noneOf(AdminPrivilege.class);
      effective.addAll(privileges);
      for (AdminPrivilege p : AdminPrivilege.values()) {
         if (privileges.contains(AdminPrivilege.ADMINISTRATOR)
               || (privileges.contains(AdminPrivilege.ADMINISTRATOR_VIEW) && p.isViewPrivilege())) {
            effective.add(p);
         }
      }
      return effective;
   }

   private AdamRole existing(String cn) throws ADAMServerException {
      AdamRole role = roles.get(key(cn));
      if (role == null) {
         throw new ADAMServerException("No role " + cn);
      }
      return role;
   }

   private void put(AdamRole role) {
      roles.put(key(role.getCn()), role);
   }

   private static List<String> texts(Collection<AdminPrivilege> privileges) {
      return new ArrayList<>(new AdamPrivilegeTranslator().getPrivilegeDisplayText(new ArrayList<>(privileges)));
   }

   private static String dn(String cn) {
      return "CN=" + cn + ",OU=Roles,OU=Properties,DC=vdi,DC=vmware,DC=int";
   }

   private static String key(String cn) {
      return cn.toLowerCase(Locale.ROOT);
   }
}
