// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.adam;

import com.vmware.vdi.adamwrapper.exceptions.ADAMObjectAlreadyExistsException;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.ConnectionBroker;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;

/**
 * The connection server and gateway entries of the server container.
 */
public class ADAMConnectionBrokerManager {
   public static class Factory {
      private static final ADAMConnectionBrokerManager INSTANCE = new ADAMConnectionBrokerManager();

      public static ADAMConnectionBrokerManager getInstance() {
         return INSTANCE;
      }
   }

   private static String dn(String cn) {
      return LocalLDAPObjectStoreFactories.SERVER_PROPERTIES.getDN(cn);
   }

   public synchronized void create(VDIContext ctx, ConnectionBroker broker) throws ADAMServerException {
      if (LDAPObjectStore.readEntry(dn(broker.getCN())) != null) {
         throw new ADAMObjectAlreadyExistsException("Server " + broker.getCN() + " already exists");
      }
      // connection servers are entered when they are installed; the entries made here are gateways
      LDAPObjectStore.putObject(dn(broker.getCN()), LocalLDAPObjectStoreFactories.SERVER_PROPERTIES.getObjectClass(),
                                broker, java.util.Collections.singletonMap("pae-VDMGateway",
                                      java.util.Collections.<Object>singletonList("1")));
   }

   /** The server entry with the cn; null when there is none. */
   public synchronized ConnectionBroker getById(VDIContext ctx, String cn) throws ADAMServerException {
      if (cn == null || LDAPObjectStore.readEntry(dn(cn)) == null) {
         return null;
      }
      Object o = LDAPObjectStore.getObject(dn(cn));
      return o instanceof ConnectionBroker ? (ConnectionBroker) o : new ConnectionBroker(cn);
   }

   public synchronized void delete(VDIContext ctx, String cn) throws ADAMServerException {
      if (!LDAPObjectStore.removeEntry(dn(cn))) {
         throw new ADAMServerException("No server " + cn);
      }
   }

   public synchronized void updateImmediateBackup(VDIContext ctx, String cn, boolean immediate)
         throws ADAMServerException {
      ConnectionBroker broker = getById(ctx, cn);
      if (broker == null) {
         throw new ADAMServerException("No server " + cn);
      }
      broker.setLdapBackupImmediate(immediate);
      LDAPObjectStore.putObject(dn(cn), LocalLDAPObjectStoreFactories.SERVER_PROPERTIES.getObjectClass(), broker, null);
   }
}
