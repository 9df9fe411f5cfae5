/*
 * Serves the Permission managed object by turning each remote call into a call on
 * PermissionManager and completing the caller's Future with the result. Every method follows the
 * same steps: it reads the current ViewAPIContext, builds a fresh manager around it, calls the
 * matching manager method, and then sets the future. Any Throwable is passed to
 * FaultUtil.setExceptionInFuture so the failure reaches the caller through the future. No state is
 * kept between calls beyond what ManagedObjectBase holds for the moId and server.
 */
package com.solbevo.vdi.vlsi.server.users;

import com.solbevo.vdi.vlsi.binding.vdi.entity.PermissionId;
import com.solbevo.vdi.vlsi.binding.vdi.users.Permission;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * VLSI stub for Permission MO.
 */
public class PermissionServer extends ManagedObjectBase implements Permission
{
   /**
    * The managed object id and adapter server are handed unchanged to ManagedObjectBase, which
    * owns them.
    */
   public PermissionServer(final String moId, final AdapterServer server)
   {
      super(moId, server);
   }

   @Override
   public void create(final PermissionBase entitySpec, final Future<PermissionId> f)
   {
      try
      {
         // The context is fetched inside each call rather than stored in a field, so every request
         // uses the context that ViewAPIContext.get() returns at that moment, and the manager is
         // built around it.
         ViewAPIContext ctx = ViewAPIContext.get();
         PermissionManager manager = new PermissionManager(ctx);
         f.set(manager.create(entitySpec));
      }
      catch(Throwable t)
      {
         // Catching Throwable rather than Exception means Errors are also delivered to the future
         // through FaultUtil instead of escaping to the adapter.
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void delete(final PermissionId entityId, final Future<Void> f)
   {
      try
      {
         ViewAPIContext ctx = ViewAPIContext.get();
         PermissionManager manager = new PermissionManager(ctx);
         manager.delete(entityId);
         // This is reached only when delete returns normally, so the caller sees success only
         // after the manager has finished without throwing.
         f.set();
      }
      catch(Throwable t)
      {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void get(final PermissionId entityId, final Future<PermissionInfo> f)
   {
      try
      {
         ViewAPIContext ctx = ViewAPIContext.get();
         PermissionManager manager = new PermissionManager(ctx);
         f.set(manager.get(entityId));
      }
      catch(Throwable t)
      {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void createPermissions(final PermissionBase[] entitySpecs, final Future<PermissionId[]> f)
   {
      try
      {
         ViewAPIContext ctx = ViewAPIContext.get();
         PermissionManager manager = new PermissionManager(ctx);
         // The whole batch goes to the manager in one call, and the id array it returns becomes
         // the future's result.
         f.set(manager.createPermissions(entitySpecs));
      }
      catch(Throwable t)
      {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void deletePermissions(final PermissionId[] entityIds, final Future<Void> f)
   {
      try
      {
         ViewAPIContext ctx = ViewAPIContext.get();
         PermissionManager manager = new PermissionManager(ctx);
         // If the batch delete throws, f.set() is skipped and the catch sets the fault instead, so
         // success and failure are never both reported.
         manager.deletePermissions(entityIds);
         f.set();
      }
      catch(Throwable t)
      {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getInfos(final PermissionId[] entityIds, final Future<PermissionInfo[]> f)
   {
      try
      {
         ViewAPIContext ctx = ViewAPIContext.get();
         PermissionManager manager = new PermissionManager(ctx);
         f.set(manager.getInfos(entityIds));
      }
      catch(Throwable t)
      {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void list(final Future<PermissionInfo[]> f)
   {
      try
      {
         ViewAPIContext ctx = ViewAPIContext.get();
         PermissionManager manager = new PermissionManager(ctx);
         f.set(manager.list());
      }
      catch(Throwable t)
      {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
