/*
 * Serves create, delete, get and list calls for access groups as a managed object. Each method
 * reads the current ViewAPIContext, builds a new AccessGroupManager on it and completes the given
 * Future with the manager's result. Any Throwable goes into the Future through FaultUtil rather
 * than being thrown to the caller.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.users.AccessGroup;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class AccessGroupServer extends ManagedObjectBase implements AccessGroup {
   /**
    * The moId and server are handed unchanged to ManagedObjectBase; the class keeps no fields of
    * its own.
    */
   public AccessGroupServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   public void create(AccessGroupBase accessGroupBase, Future<AccessGroupId> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         AccessGroupManager manager = new AccessGroupManager(ctx);
         // The Future is set only if manager.create returns without throwing; otherwise the catch
         // below completes it.
         f.set(manager.create(accessGroupBase));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   public void delete(AccessGroupId entityId, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         AccessGroupManager manager = new AccessGroupManager(ctx);
         manager.delete(entityId);
         // Delete yields no value, so the Future is completed with no argument, and only after
         // manager.delete returns.
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   public void get(AccessGroupId entityId, Future<AccessGroupInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         AccessGroupManager manager = new AccessGroupManager(ctx);
         f.set(manager.get(entityId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   public void list(Future<AccessGroupInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         AccessGroupManager manager = new AccessGroupManager(ctx);
         f.set(manager.list());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
