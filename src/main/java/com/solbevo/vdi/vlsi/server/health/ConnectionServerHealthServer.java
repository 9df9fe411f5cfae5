/*
 * Exposes connection server health over VMOMI by building a fresh ConnectionServerHealthManager
 * from the caller's ViewAPIContext on each call and handing the manager's result to the Future.
 * Any Throwable, including faults raised by the manager, is passed to FaultUtil, which places it
 * on that same Future. Callers therefore receive either a value or an error through the Future,
 * and these methods never throw to them.
 */
package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.solbevo.vdi.vlsi.binding.vdi.health.ConnectionServerHealth;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * VMOMI server for ConnectionServerHealth interface.
 *
 */
public class ConnectionServerHealthServer extends ManagedObjectBase implements ConnectionServerHealth {
   public ConnectionServerHealthServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   /**
    * The manager is built per call from the current context, so nothing from one request carries
    * over to the next.
    */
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
