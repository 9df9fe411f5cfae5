/*
 * Serves the Policies managed object by sending each remote call to a PoliciesManager built for
 * that request, then completing the Future with the result or with a fault. Each method takes the
 * current ViewAPIContext, creates the manager, makes one manager call and sets the future only if
 * that call returns. Any Throwable is routed through FaultUtil.setExceptionInFuture. Resource and
 * user ids are passed through as received, including nulls where the parameter is marked
 * @optional.
 */
package com.solbevo.vdi.vlsi.server.users;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.users.Policies;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * VLSI stub for MO Policies.
 */
public class PoliciesServer extends ManagedObjectBase implements Policies
{
   public PoliciesServer(final String moId, final AdapterServer server)
   {
      super(moId, server);
   }

   @Override
   public void get(final EntityId resourceId, final UserOrGroupId userId, final Future<PoliciesInfo> f)
   {
      try
      {
         // A new manager is built per call around the context of the current request, and nothing
         // is shared between calls.
         ViewAPIContext ctx = ViewAPIContext.get();
         PoliciesManager manager = new PoliciesManager(ctx);
         f.set(manager.get(resourceId, userId));
      }
      catch(Throwable t)
      {
         // Any Throwable, Errors included, reaches the caller through the future rather than the
         // adapter.
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void set(@optional final EntityId resourceId, @optional final UserOrGroupId userId, final PoliciesSettings policiesSettings, final Future<Void> f)
   {
      try
      {
         ViewAPIContext ctx = ViewAPIContext.get();
         PoliciesManager manager = new PoliciesManager(ctx);
         // The third argument to the manager's set is always null here. resourceId and userId are
         // @optional, so either may arrive null and is forwarded as is.
         manager.set(resourceId, userId, null, policiesSettings);
         f.set();
      }
      catch(Throwable t)
      {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void update(@optional final EntityId resourceId, @optional final UserOrGroupId userId, final MapEntry[] updates, final Future<Void> f)
   {
      try
      {
         ViewAPIContext ctx = ViewAPIContext.get();
         PoliciesManager manager = new PoliciesManager(ctx);
         // The MapEntry array is passed to the manager unchanged, whereas RoleServer.update first
         // converts its array to a map.
         manager.update(resourceId, userId, updates);
         f.set();
      }
      catch(Throwable t)
      {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void list(final EntityId resourceId, final Future<PoliciesInfo[]> f)
   {
      try
      {
         ViewAPIContext ctx = ViewAPIContext.get();
         PoliciesManager manager = new PoliciesManager(ctx);
         f.set(manager.list(resourceId));
      }
      catch(Throwable t)
      {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void listUnentitledPolicies(final Future<PoliciesInfo[]> f)
   {
      try
      {
         ViewAPIContext ctx = ViewAPIContext.get();
         PoliciesManager manager = new PoliciesManager(ctx);
         f.set(manager.listUnentitledPolicies());
      }
      catch(Throwable t)
      {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void clear(final EntityId resourceId, @optional final UserOrGroupId userId, final Future<Void> f)
   {
      try
      {
         ViewAPIContext ctx = ViewAPIContext.get();
         PoliciesManager manager = new PoliciesManager(ctx);
         // Only userId is marked @optional here, so a clear request can name a resource without a
         // user.
         manager.clear(resourceId, userId);
         f.set();
      }
      catch(Throwable t)
      {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
