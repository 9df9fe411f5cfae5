// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.adam;

import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;

import java.util.List;
import java.util.Map;

/**
 * Reads the pod federation settings of the pod.
 */
public class AdamLMVCommonConfigManager {
   public static class Factory {
      private static final AdamLMVCommonConfigManager INSTANCE = new AdamLMVCommonConfigManager();

      public static AdamLMVCommonConfigManager getInstance() {
         return INSTANCE;
      }
   }

   /** Whether the pod has joined a federation: its federation settings object exists. */
   public boolean isCPAEnabled(VDIContext ctx) throws ADAMServerException {
      Map<String, List<Object>> e =
         LDAPObjectStore.readEntry(LocalLDAPObjectStoreFactories.COMMON_GLOBAL_LMV_PROPERTIES.getDN(null));
      return e != null;
   }
}
