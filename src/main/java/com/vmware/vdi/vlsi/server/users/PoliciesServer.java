/*
 * Exposes policy get, set, update, list, unentitled list and clear as a managed object whose
 * methods report through Futures. Each method fetches the API context, builds a new
 * PoliciesManager around it, makes one manager call and completes the future. Any Throwable is
 * routed to FaultUtil, so the future is completed on failure too. The resource and user ids pass
 * through unchanged, and @optional on each method's parameters marks which of them may be absent.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.users.Policies;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class PoliciesServer extends ManagedObjectBase implements Policies
{

    public PoliciesServer(String moId, AdapterServer server)
    {
        super(moId, server);
    }

    @Override
    public void get(EntityId resourceId, UserOrGroupId userId, Future<PoliciesInfo> f)
    {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            PoliciesManager manager = new PoliciesManager(ctx);
            f.set(manager.get(resourceId, userId));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void set(@optional EntityId resourceId, @optional UserOrGroupId userId, PoliciesSettings policiesSettings, Future<Void> f)
    {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            PoliciesManager manager = new PoliciesManager(ctx);
            // The settings go in as the manager's fourth argument, with null fixed for its third
            // parameter; nothing else in this method fills that slot.
            manager.set(resourceId, userId, null, policiesSettings);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

	@Override
	public void update(@optional EntityId resourceId,
			@optional UserOrGroupId userId, MapEntry[] updates,
			Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            PoliciesManager manager = new PoliciesManager(ctx);
            // The raw MapEntry array goes to the manager unconverted. RoleServer.update, by
            // contrast, turns its entries into a map first.
            manager.update(resourceId, userId, updates);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }		
	}

    @Override
	public void list(EntityId resourceId, Future<PoliciesInfo[]> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            PoliciesManager manager = new PoliciesManager(ctx);
            f.set(manager.list(resourceId));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }		
	}

	@Override
	public void listUnentitledPolicies(Future<PoliciesInfo[]> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            PoliciesManager manager = new PoliciesManager(ctx);
            f.set(manager.listUnentitledPolicies());
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }		
	}

	/**
	 * Only the user id is optional here; the resource id is required.
	 */
	@Override
	public void clear(EntityId resourceId, @optional UserOrGroupId userId,
			Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            PoliciesManager manager = new PoliciesManager(ctx);
            manager.clear(resourceId, userId);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
	}

}
