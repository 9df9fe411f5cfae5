// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.utilities;

import com.vmware.vdi.adamwrapper.ad.DirectoryQueryManager;
import com.vmware.vdi.adamwrapper.objects.SecurityPrincipal;
import com.vmware.vdi.common.winauth.WinAuthException;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The SIDs of a user found by lookup (without sign-in): the user's own and those of the groups
 * the user belongs to.
 */
public class UserContextFromLookup {
   private final Set<String> userSIDs = new LinkedHashSet<String>();

   public UserContextFromLookup(String id, UserIdType type) throws WinAuthException {
      if (id == null) {
         throw new WinAuthException("No user to look up");
      }
      userSIDs.add(id);
      for (SecurityPrincipal group : DirectoryQueryManager.Factory.getInstance().groupsOf(id)) {
         userSIDs.add(group.getId());
      }
   }

   public Set<String> getUserSIDs() {
      return userSIDs;
   }
}
