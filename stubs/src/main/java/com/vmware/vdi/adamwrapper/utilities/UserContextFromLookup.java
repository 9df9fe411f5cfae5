// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.utilities;

import com.vmware.vdi.adamwrapper.ad.DirectoryQueryManager;
import com.vmware.vdi.adamwrapper.objects.SecurityPrincipal;

import java.util.ArrayList;
import java.util.List;

/**
 * The SIDs of a user found by lookup (without sign-in): the user's own and those of the groups
 * the user belongs to.
 */
public class UserContextFromLookup {
   private final List<String> userSIDs = new ArrayList<String>();

   public UserContextFromLookup(String id, UserIdType type) {
      userSIDs.add(id);
      for (SecurityPrincipal group : DirectoryQueryManager.Factory.getInstance().groupsOf(id)) {
         userSIDs.add(group.getId());
      }
   }

   public List<String> getUserSIDs() {
      return userSIDs;
   }
}
