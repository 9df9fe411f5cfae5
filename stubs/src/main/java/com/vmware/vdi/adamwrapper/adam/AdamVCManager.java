// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.adam;

import com.vmware.vdi.adamwrapper.exceptions.ADAMObjectAlreadyExistsException;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;

import java.util.ArrayList;
import java.util.List;

/**
 * The VC server entries, kept in the VC container of the directory (one entry a VC, named by its
 * id).
 */
public class AdamVCManager {
   private static final AdamVCManager INSTANCE = new AdamVCManager();

   public static AdamVCManager getInstance() {
      return INSTANCE;
   }

   public String getDN(VDIContext ctx, String id) {
      return LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getDN(id);
   }

   private void store(VC vc) {
      String dn = LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getDN(vc.getId());
      vc.setObjectGUID(LDAPObjectStore.putObject(dn, LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getObjectClass(), vc, null));
   }

   public synchronized void create(VDIContext ctx, VC vc) throws ADAMServerException {
      if (getById(ctx, vc.getId()) != null) {
         throw new ADAMObjectAlreadyExistsException("VC " + vc.getId() + " already exists");
      }
      store(vc);
   }

   public synchronized void update(VDIContext ctx, VC vc) throws ADAMServerException {
      if (getById(ctx, vc.getId()) == null) {
         throw new ADAMServerException("No VC " + vc.getId());
      }
      store(vc);
   }

   public synchronized void delete(VDIContext ctx, String id) throws ADAMServerException {
      if (!LDAPObjectStore.removeEntry(getDN(ctx, id))) {
         throw new ADAMServerException("No VC " + id);
      }
   }

   /** The VC with the id; null when there is none. */
   public VC getById(VDIContext ctx, String id) throws ADAMServerException {
      Object o = id == null ? null : LDAPObjectStore.getObject(getDN(ctx, id));
      return o instanceof VC ? (VC) o : null;
   }

   public List<VC> getAll(VDIContext ctx) throws ADAMServerException {
      List<VC> result = new ArrayList<VC>();
      for (Object o : LDAPObjectStore.objectsIn(LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getContainerDN())) {
         if (o instanceof VC) {
            result.add((VC) o);
         }
      }
      return result;
   }

   /** The VCs at the server (host name compared without case). */
   public List<VC> getByServerName(VDIContext ctx, String serverName) throws ADAMServerException {
      List<VC> result = new ArrayList<VC>();
      for (VC vc : getAll(ctx)) {
         if (vc.getServerName().equalsIgnoreCase(serverName)) {
            result.add(vc);
         }
      }
      return result;
   }
}
