// Stand-in for the admin library's privilege translator (no registry serves it): maps stored privilege text to privileges.
package com.vmware.vdi.admin.be.roles;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A role stores each privilege as the lower-case privilege name.
 */
public class AdamPrivilegeTranslator {

   public Set<AdminPrivilege> getPrivileges(String text) {
      try {
         return Collections.singleton(AdminPrivilege.valueOf(text.toUpperCase(Locale.ROOT)));
      } catch (IllegalArgumentException e) {
         return null;
      }
   }

   public Set<String> getPrivilegeDisplayText(List<AdminPrivilege> privileges) {
      Set<String> texts = new LinkedHashSet<>();
      for (AdminPrivilege privilege : privileges) {
         texts.add(privilege.name().toLowerCase(Locale.ROOT));
      }
      return texts;
   }
}
