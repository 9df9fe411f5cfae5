/*
 * Exposes the RCX operations as a managed object. Each operation gets the current ViewAPIContext,
 * builds a new RCXManager for that call only, and completes the given Future with the result. If
 * anything is thrown, the Future is completed with that error through FaultUtil instead. No RCX
 * state is kept between calls.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.RCXClientId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.RCX;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class RCXServer extends ManagedObjectBase implements RCX{

   public RCXServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void registerClient(final RCXClientSpec spec, final Future<RCXClientId> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         RCXManager mgr = new RCXManager(ctx);
         f.set(mgr.registerClient(spec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void unregisterClient(RCXClientId id, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         RCXManager mgr = new RCXManager(ctx);
         mgr.unregisterClient(id);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void updateClient(RCXClientId id, MapEntry[] updateMap, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         RCXManager mgr = new RCXManager(ctx);
         mgr.updateClient(id, updateMap);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void listServers(Future<RCXServerInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         RCXManager mgr = new RCXManager(ctx);
         // When no server has a host set, the null returned by the manager becomes the future's
         // result.
         f.set(mgr.listServers());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
