// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.adam;

import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.CommonConfiguration;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the shared configuration object ("Common") of the directory: its GUID is the broker
 * GUID and its settings are the "name=value" values of pae-NameValuePair.
 */
public class ADAMCommonConfigManager {
   public static class Factory {
      private static final ADAMCommonConfigManager INSTANCE = new ADAMCommonConfigManager();

      public static ADAMCommonConfigManager getInstance() {
         return INSTANCE;
      }
   }

   public CommonConfiguration getByDN(VDIContext ctx, String dn) throws ADAMServerException {
      Map<String, List<Object>> e = LDAPObjectStore.readEntry(dn);
      List<String> nvps = new ArrayList<String>();
      if (e != null && e.get("pae-namevaluepair") != null) {
         for (Object v : e.get("pae-namevaluepair")) {
            nvps.add(String.valueOf(v));
         }
      }
      return new CommonConfiguration(LDAPObjectStore.guidOf(dn), nvps);
   }

   /** The shared configuration object (the id names it, e.g. "COMMON"). */
   public CommonConfiguration getById(VDIContext ctx, String id) throws ADAMServerException {
      return getByDN(ctx, LocalLDAPObjectStoreFactories.COMMON_CONFIG.getDN(id));
   }
}
