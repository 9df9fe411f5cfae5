/*
 * Exposes the global access group operations as a managed object. Each call takes the current
 * ViewAPIContext, builds a new GlobalAccessGroupManager for it and completes the future with the
 * manager's result. Any Throwable, including faults raised by the manager, is placed in the future
 * instead of being thrown to the caller.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.users.GlobalAccessGroup;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class GlobalAccessGroupServer extends ManagedObjectBase implements GlobalAccessGroup {
	public GlobalAccessGroupServer(String moId, AdapterServer server) {
		super(moId, server);
	}
	
	/**
	 * The manager runs on the calling thread, so the future is set, either with a value or with an
	 * exception, before this method returns.
	 */
	@Override
	public void create(GlobalAccessGroupBase base, Future<GlobalAccessGroupId> f) {
		try {
			ViewAPIContext ctx = ViewAPIContext.get();
			GlobalAccessGroupManager manager = new GlobalAccessGroupManager(ctx);
			f.set(manager.create(base));
		} catch (Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}
	}

	@Override
	public void delete(GlobalAccessGroupId entityId, Future<Void> f) {
		try {
			ViewAPIContext ctx = ViewAPIContext.get();
			GlobalAccessGroupManager manager = new GlobalAccessGroupManager(ctx);
			manager.delete(entityId);
			// delete returns nothing, so the future is completed without a value once the manager
			// returns normally.
			f.set();
		} catch (Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}
	}

	@Override
	public void get(GlobalAccessGroupId entityId, Future<GlobalAccessGroupInfo> f) {
		try {
			ViewAPIContext ctx = ViewAPIContext.get();
			GlobalAccessGroupManager manager = new GlobalAccessGroupManager(ctx);
			f.set(manager.get(entityId));
		} catch (Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}
	}

	@Override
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
