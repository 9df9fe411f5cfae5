// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.adam;

import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.HypervisorHost;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;

import java.util.ArrayList;
import java.util.List;

/**
 * The host settings of each VC server, kept as entries below the VC's entry.
 */
public class AdamHypervisorHostManager {
   private static final AdamHypervisorHostManager INSTANCE = new AdamHypervisorHostManager();

   public static AdamHypervisorHostManager getInstance() {
      return INSTANCE;
   }

   private static String dn(HypervisorHost host) {
      return "CN=" + host.getId() + "," + host.getVcDN();
   }

   public List<HypervisorHost> getByVcId(VDIContext ctx, String vcId) throws ADAMServerException {
      List<HypervisorHost> result = new ArrayList<HypervisorHost>();
      for (Object o : LDAPObjectStore.objectsIn(LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getDN(vcId))) {
         if (o instanceof HypervisorHost) {
            result.add((HypervisorHost) o);
         }
      }
      return result;
   }

   public void create(VDIContext ctx, HypervisorHost host) throws ADAMServerException {
      if (LDAPObjectStore.readEntry(host.getVcDN()) == null) {
         throw new ADAMServerException("No VC " + host.getVcDN());
      }
      LDAPObjectStore.putObject(dn(host), "HypervisorHost", host, null);
   }

   public void update(VDIContext ctx, HypervisorHost host) throws ADAMServerException {
      if (LDAPObjectStore.getObject(dn(host)) == null) {
         throw new ADAMServerException("No host " + host.getId());
      }
      LDAPObjectStore.putObject(dn(host), "HypervisorHost", host, null);
   }

   public void delete(VDIContext ctx, HypervisorHost host) throws ADAMServerException {
      if (!LDAPObjectStore.removeEntry(dn(host))) {
         throw new ADAMServerException("No host " + host.getId());
      }
   }
}
