/*
 * Exposes role create, delete, get, list and update as a managed object whose methods report
 * through Futures. Each call fetches the API context, builds a new RoleManager for it and makes
 * one manager call. It then completes the future with the result or, for any Throwable, through
 * FaultUtil.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.RoleId;
import com.vmware.vdi.vlsi.binding.vdi.users.Role;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class RoleServer extends ManagedObjectBase implements Role {

	public RoleServer(String moId, AdapterServer server) {
		super(moId, server);
	}

	@Override
	public void create(RoleBase base, Future<RoleId> f) {
		// Catching Throwable keeps even errors from escaping the call, so the future always gets
		// either a value or a fault.
		try {
			ViewAPIContext ctx = ViewAPIContext.get();
			RoleManager manager = new RoleManager(ctx);
			f.set(manager.create(base));
		} catch (Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}
	}

	@Override
	public void delete(RoleId entityId, Future<Void> f) {
		try {
			ViewAPIContext ctx = ViewAPIContext.get();
			RoleManager manager = new RoleManager(ctx);
			manager.delete(entityId);
			f.set();
		} catch (Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}
	}

	@Override
	public void get(RoleId entityId, Future<RoleInfo> f) {
		try {
			ViewAPIContext ctx = ViewAPIContext.get();
			RoleManager manager = new RoleManager(ctx);
			f.set(manager.get(entityId));
		} catch (Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}
	}

	@Override
	public void list(Future<RoleInfo[]> f) {
		try {
			ViewAPIContext ctx = ViewAPIContext.get();
			RoleManager manager = new RoleManager(ctx);
			f.set(manager.list());
		} catch (Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}
	}

	@Override
	public void update(RoleId entityId, MapEntry[] updates, Future<Void> f) {
		try {
			ViewAPIContext ctx = ViewAPIContext.get();
			RoleManager manager = new RoleManager(ctx);
			// Util.mapEntryArrayToMap turns the update entries into a map before the manager sees
			// them, so a failure in that conversion is also caught and set on the future.
			manager.update(entityId, Util.mapEntryArrayToMap(updates));
			f.set();
		} catch (Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}
	}

}
