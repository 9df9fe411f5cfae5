/*
 * Serves the Role managed object by forwarding create, delete, get, list and update to a
 * RoleManager built for the current ViewAPIContext on each call. A method sets its future only
 * after the manager call returns, and FaultUtil turns any Throwable into a fault on that same
 * future. Only update reshapes its input before delegating.
 */
package com.solbevo.vdi.vlsi.server.users;

import com.solbevo.vdi.vlsi.binding.vdi.entity.RoleId;
import com.solbevo.vdi.vlsi.binding.vdi.users.Role;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.Util;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * VLSI stub for Role MO.
 */
public class RoleServer extends ManagedObjectBase implements Role
{
   public RoleServer(final String moId, final AdapterServer server)
   {
      super(moId, server);
   }

   @Override
   public void create(final RoleBase entitySpec, final Future<RoleId> f)
   {
      try
      {
         ViewAPIContext ctx = ViewAPIContext.get();
         // The context and manager are created per call, so roles are always handled under the
         // caller's current context.
         RoleManager manager = new RoleManager(ctx);
         f.set(manager.create(entitySpec));
      }
      catch(Throwable t)
      {
         // Catching Throwable keeps Errors from escaping the call and reports them through the
         // future.
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void delete(final RoleId entityId, final Future<Void> f)
   {
      try
      {
         ViewAPIContext ctx = ViewAPIContext.get();
         RoleManager manager = new RoleManager(ctx);
         manager.delete(entityId);
         // Success is signalled only after delete returns without throwing.
         f.set();
      }
      catch(Throwable t)
      {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void get(final RoleId entityId, final Future<RoleInfo> f)
   {
      try
      {
         ViewAPIContext ctx = ViewAPIContext.get();
         RoleManager manager = new RoleManager(ctx);
         f.set(manager.get(entityId));
      }
      catch(Throwable t)
      {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void list(final Future<RoleInfo[]> f)
   {
      try
      {
         ViewAPIContext ctx = ViewAPIContext.get();
         RoleManager manager = new RoleManager(ctx);
         f.set(manager.list());
      }
      catch(Throwable t)
      {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void update(final RoleId entityId, final MapEntry[] updates, final Future<Void> f)
   {
      try
      {
         ViewAPIContext ctx = ViewAPIContext.get();
         RoleManager manager = new RoleManager(ctx);
         // The MapEntry array is converted to a map by Util.mapEntryArrayToMap before it reaches
         // the manager, so the manager works with keyed updates.
         manager.update(entityId, Util.mapEntryArrayToMap(updates));
         f.set();
      }
      catch(Throwable t)
      {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
