// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.adam;

import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories;

/**
 * The access group folders of the federation: OU entries below the global groups root.
 */
public class AdamGlobalFolderManager extends AdamFolderManager {
   private static final AdamGlobalFolderManager INSTANCE = new AdamGlobalFolderManager();

   private AdamGlobalFolderManager() {
      super("OU=Groups," + LDAPObjectStoreFactories.GLOBAL_ROOT);
   }

   public static AdamGlobalFolderManager getInstance() {
      return INSTANCE;
   }
}
