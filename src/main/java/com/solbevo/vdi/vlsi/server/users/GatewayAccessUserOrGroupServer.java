/*
 * Exposes the gateway access operations as a managed object. Each call builds a fresh manager from
 * the current request's ViewAPIContext, runs the matching manager method and completes the Future
 * with its result. Any Throwable, including privilege and not-found faults, goes into the Future
 * instead of being thrown, so callers see failures only through it.
 */
package com.solbevo.vdi.vlsi.server.users;

import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.users.GatewayAccessUserOrGroup;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class GatewayAccessUserOrGroupServer extends ManagedObjectBase implements
                                                             GatewayAccessUserOrGroup
{
  public GatewayAccessUserOrGroupServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void create(GatewayAccessUserOrGroupData data, Future<UserOrGroupId> f) {
     try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GatewayAccessUserOrGroupManager mgr = new GatewayAccessUserOrGroupManager(ctx);
         f.set(mgr.create(data));
     } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
     }
   }

   @Override
   public void get(UserOrGroupId id, Future<GatewayAccessUserOrGroupInfo> f) {
     try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GatewayAccessUserOrGroupManager mgr = new GatewayAccessUserOrGroupManager(ctx);
         f.set(mgr.get(id));
     } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
     }
   }

   @Override
   public void delete(UserOrGroupId id, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GatewayAccessUserOrGroupManager mgr = new GatewayAccessUserOrGroupManager(ctx);
         mgr.delete(id);
         // delete has no result, so the Future is completed empty to signal success.
         f.set();
     } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
     }
   }

   @Override
   public void list(Future<GatewayAccessUserOrGroupInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GatewayAccessUserOrGroupManager mgr = new GatewayAccessUserOrGroupManager(ctx);
         // When no member set is stored, the manager returns null, and that null is passed on as
         // the result.
         f.set(mgr.list());
       } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
