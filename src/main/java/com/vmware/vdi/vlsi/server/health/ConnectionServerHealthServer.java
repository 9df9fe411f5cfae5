/*
 * Exposes connection server health as a managed object: each call takes the current request's
 * ViewAPIContext, builds a fresh ConnectionServerHealthManager from it and completes the given
 * future with that manager's result.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.health.ConnectionServerHealth;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ConnectionServerHealthServer extends ManagedObjectBase implements ConnectionServerHealth {

   public ConnectionServerHealthServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void get(ConnectionServerId id, Future<ConnectionServerHealthInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ConnectionServerHealthManager mgr = new ConnectionServerHealthManager(ctx);
         f.set(mgr.get(id));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void list(Future<ConnectionServerHealthInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ConnectionServerHealthManager mgr = new ConnectionServerHealthManager(ctx);
         f.set(mgr.list());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
