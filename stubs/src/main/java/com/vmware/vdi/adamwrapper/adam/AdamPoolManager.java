// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.adam;

import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.DesktopPool;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads desktop pools from the pool container of the directory.
 */
public class AdamPoolManager {
   private static final AdamPoolManager INSTANCE = new AdamPoolManager();

   public static AdamPoolManager getInstance() {
      return INSTANCE;
   }

   /** The pool type stored under the code; null for an unknown code. */
   public DesktopPool.Type getPoolType(String code) {
      return DesktopPool.Type.fromCode(code);
   }

   private static String first(Map<String, List<Object>> entry, String name) {
      List<Object> v = entry.get(name.toLowerCase());
      return v == null || v.isEmpty() ? null : String.valueOf(v.get(0));
   }

   /** The pools whose machines are on the VC. */
   public List<DesktopPool> getByVC(VDIContext ctx, String vcId) throws ADAMServerException {
      String vcDn = LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getDN(vcId);
      List<DesktopPool> result = new ArrayList<DesktopPool>();
      for (String dn : LDAPObjectStore.children(LocalLDAPObjectStoreFactories.POOL.getContainerDN())) {
         Map<String, List<Object>> e = LDAPObjectStore.readEntry(dn);
         String poolVc = first(e, "pae-VCDN");
         if (poolVc != null && LDAPObjectStore.normalize(poolVc).equals(LDAPObjectStore.normalize(vcDn))) {
            result.add(new DesktopPool(LDAPObjectStore.rdnValue(dn), getPoolType(first(e, "pae-ServerPoolType")), poolVc,
                                       "1".equals(first(e, "pae-AddVirtualTPM"))));
         }
      }
      return result;
   }
}
