/*
 * Exposes create, delete, get and list for global access groups as a managed object. Each call
 * builds a new GlobalAccessGroupManager from the context returned by ViewAPIContext.get() and
 * passes the result to the Future. Any Throwable, including faults raised by the manager, is
 * caught and set on the Future, so no exception leaves these methods.
 */
package com.solbevo.vdi.vlsi.server.users;

import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.users.GlobalAccessGroup;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class GlobalAccessGroupServer extends ManagedObjectBase implements GlobalAccessGroup {
   public GlobalAccessGroupServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   public void create(GlobalAccessGroupBase base, Future<GlobalAccessGroupId> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GlobalAccessGroupManager manager = new GlobalAccessGroupManager(ctx);
         f.set(manager.create(base));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   public void delete(GlobalAccessGroupId entityId, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GlobalAccessGroupManager manager = new GlobalAccessGroupManager(ctx);
         manager.delete(entityId);
         // Delete has no value to return, so the Future is completed empty once the manager
         // returns.
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   public void get(GlobalAccessGroupId entityId, Future<GlobalAccessGroupInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GlobalAccessGroupManager manager = new GlobalAccessGroupManager(ctx);
         f.set(manager.get(entityId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   public void list(Future<GlobalAccessGroupInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GlobalAccessGroupManager manager = new GlobalAccessGroupManager(ctx);
         f.set(manager.list());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }
}
