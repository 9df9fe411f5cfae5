// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.adam;

import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Who holds a role on a folder: the "member" values of the role's entry below the folder.
 */
public class AdamRoleManager {
   private static final AdamRoleManager INSTANCE = new AdamRoleManager();

   public static AdamRoleManager getInstance() {
      return INSTANCE;
   }

   private static List<Object> members(String dn) {
      Map<String, List<Object>> e = LDAPObjectStore.readEntry(dn);
      return e == null || e.get("member") == null ? new ArrayList<Object>() : e.get("member");
   }

   private static void write(String dn, List<Object> members) {
      LDAPObjectStore.writeEntry(dn, "ROLE_MEMBERS", Collections.singletonMap("member", members), false);
   }

   public synchronized void appendRoleMember(VDIContext ctx, String roleId, String folderDn, String member)
         throws ADAMServerException {
      String dn = "CN=" + roleId + "," + folderDn;
      List<Object> members = members(dn);
      for (Object m : members) {
         if (String.valueOf(m).equalsIgnoreCase(member)) {
            return;
         }
      }
      members.add(member);
      write(dn, members);
   }

   public synchronized void removeRoleMember(VDIContext ctx, String roleId, String folderDn, String member)
         throws ADAMServerException {
      String dn = "CN=" + roleId + "," + folderDn;
      List<Object> members = members(dn);
      if (!members.removeIf(m -> String.valueOf(m).equalsIgnoreCase(member))) {
         throw new ADAMServerException(member + " does not hold role " + roleId + " on " + folderDn);
      }
      write(dn, members);
   }
}
