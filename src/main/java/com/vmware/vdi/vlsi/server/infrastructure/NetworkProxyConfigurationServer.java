/*
 * Serves the network proxy configuration managed object. Each call takes the current
 * ViewAPIContext, builds a new manager for it, delegates, and completes the supplied Future. Any
 * Throwable, including privilege faults, goes into the Future through FaultUtil instead of
 * propagating to the caller.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.NetworkProxyConfiguration;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class NetworkProxyConfigurationServer extends ManagedObjectBase implements NetworkProxyConfiguration {

   public NetworkProxyConfigurationServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void get(Future<NetworkProxyConfigurationDetail> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         NetworkProxyConfigurationManager manager = new NetworkProxyConfigurationManager(ctx);
         // Sets the result only after manager.get() returns, so a failed read never completes the
         // future with a value.
         f.set(manager.get());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void update(MapEntry[] updates, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         NetworkProxyConfigurationManager manager = new NetworkProxyConfigurationManager(ctx);
         manager.update(updates);
         // Completes the Void future with no value once the update has been persisted and its
         // event logged.
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
