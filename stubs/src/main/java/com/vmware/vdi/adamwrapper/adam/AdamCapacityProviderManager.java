// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.adam;

import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.CapacityProvider;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;

import java.util.List;
import java.util.Map;

/**
 * Reads cloud capacity providers from their container of the directory.
 */
public class AdamCapacityProviderManager {
   private static final AdamCapacityProviderManager INSTANCE = new AdamCapacityProviderManager();

   public static AdamCapacityProviderManager getInstance() {
      return INSTANCE;
   }

   private static String first(Map<String, List<Object>> entry, String name) {
      List<Object> v = entry.get(name.toLowerCase());
      return v == null || v.isEmpty() ? null : String.valueOf(v.get(0));
   }

   /** The provider at the DN; null when there is none. */
   public CapacityProvider getByDN(VDIContext ctx, String dn) throws ADAMServerException {
      Map<String, List<Object>> e = dn == null ? null : LDAPObjectStore.readEntry(dn);
      if (e == null) {
         return null;
      }
      return new CapacityProvider(LDAPObjectStore.rdnValue(dn), first(e, "pae-ProviderType"), first(e, "pae-Region"),
                                  LDAPObjectStore.guidOf(dn));
   }

   public CapacityProvider getByObjectGuid(VDIContext ctx, String guid) throws ADAMServerException {
      for (String dn : LDAPObjectStore.children(LocalLDAPObjectStoreFactories.CAPACITY_PROVIDER.getContainerDN())) {
         if (guid != null && guid.equalsIgnoreCase(LDAPObjectStore.guidOf(dn))) {
            return getByDN(ctx, dn);
         }
      }
      return null;
   }
}
