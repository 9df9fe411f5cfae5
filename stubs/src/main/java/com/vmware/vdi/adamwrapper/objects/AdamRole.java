// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * An administrator role: its cn, DN, names and the privileges it grants (as text).
 */
public class AdamRole {
   private final String cn;
   private final String dn;
   private final String displayName;
   private final String description;
   private final boolean builtInRole;
   private final List<String> privilegeTextList;

   public AdamRole(String cn, String dn, String displayName, String description, boolean builtInRole,
                   List<String> privilegeTextList) {
      this.cn = cn;
      this.dn = dn;
      this.displayName = displayName;
      this.description = description;
      this.builtInRole = builtInRole;
      this.privilegeTextList = privilegeTextList == null ? new ArrayList<String>() : privilegeTextList;
   }

   public String getCn() {
      return cn;
   }

   public String getDn() {
      return dn;
   }

   public String getDisplayName() {
      return displayName;
   }

   public String getDescription() {
      return description;
   }

   public boolean isBuiltInRole() {
      return builtInRole;
   }

   public List<String> getPrivilegeTextList() {
      return privilegeTextList;
   }
}
