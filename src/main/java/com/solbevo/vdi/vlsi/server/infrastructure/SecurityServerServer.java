/*
 * Exposes the security server get, update and list operations as a managed object that answers
 * through a Future rather than a return value. Each call takes the ViewAPIContext current at call
 * time, builds a fresh SecurityServerManager for it and delegates the work. The call then
 * completes the Future with the result, or hands any Throwable to FaultUtil. No state is kept
 * between calls beyond the managed-object id and server given to the base class.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.vlsi.binding.vdi.entity.SecurityServerId;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.SecurityServer;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class SecurityServerServer extends ManagedObjectBase implements SecurityServer {

   /**
    * The id and adapter server go straight to ManagedObjectBase; this class holds no fields of its
    * own.
    */
   public SecurityServerServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void get(final SecurityServerId csId,
                   final Future<SecurityServer.SecurityServerInfo> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final SecurityServerManager mgr = new SecurityServerManager(ctx);
         f.set(mgr.get(csId));
      } catch (final Throwable t) {
         // Catching Throwable means any failure, including an Error, ends up in the Future instead
         // of escaping to the caller's thread.
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void update(final SecurityServerId csId,
         final MapEntry[] updateMap, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final SecurityServerManager mgr = new SecurityServerManager(ctx);
         mgr.update(csId, updateMap);
         // The empty set() marks the void operation as done and is reached only when update
         // returned without throwing.
         f.set();
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void list(final Future<SecurityServer.SecurityServerInfo[]> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final SecurityServerManager mgr = new SecurityServerManager(ctx);
         f.set(mgr.list());
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

}
