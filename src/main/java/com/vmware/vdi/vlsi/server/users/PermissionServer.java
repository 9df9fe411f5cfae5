/*
 * Exposes permission create, delete, get, bulk create, bulk delete, bulk get and list as a managed
 * object whose methods report through a Future rather than a return value. Every method takes the
 * same path: it fetches the API context with ViewAPIContext.get(), builds a fresh
 * PermissionManager around it, makes one manager call, and then either sets the result on the
 * future or hands any Throwable to FaultUtil. No state is kept between calls beyond what the
 * superclass holds.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.PermissionId;
import com.vmware.vdi.vlsi.binding.vdi.users.Permission;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class PermissionServer extends ManagedObjectBase implements
        Permission
{

    /**
     * The managed-object id and adapter server go straight to ManagedObjectBase, and this class
     * keeps no fields of its own.
     */
    public PermissionServer(String moId, AdapterServer server)
    {
        super(moId, server);
    }

    @Override
    public void create(PermissionBase base,
            Future<PermissionId> f)
    {
        // Catching Throwable rather than Exception means errors also land in the future instead of
        // escaping to the caller, so the future is completed on every path.
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            PermissionManager manager = new PermissionManager(ctx);
            f.set(manager.create(base));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void delete(PermissionId entityId, Future<Void> f)
    {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            PermissionManager manager = new PermissionManager(ctx);
            // The future is set with no value only after the delete returns; if the delete throws,
            // control skips to the catch and the future carries the failure instead.
            manager.delete(entityId);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void get(PermissionId entityId, Future<PermissionInfo> f)
    {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            PermissionManager manager = new PermissionManager(ctx);
            f.set(manager.get(entityId));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void createPermissions(PermissionBase[] bases,
    		Future<PermissionId[]> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            PermissionManager manager = new PermissionManager(ctx);
            // The whole array goes to the manager in a single call, and the id array it returns is
            // set on the future as is.
            f.set(manager.createPermissions(bases));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
	}

	@Override
	public void deletePermissions(PermissionId[] entityIds, Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            PermissionManager manager = new PermissionManager(ctx);
            manager.deletePermissions(entityIds);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
	}

	@Override
	public void getInfos(PermissionId[] entityIds, Future<PermissionInfo[]> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            PermissionManager manager = new PermissionManager(ctx);
            f.set(manager.getInfos(entityIds));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
	}

	@Override
	public void list(Future<PermissionInfo[]> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            PermissionManager manager = new PermissionManager(ctx);
            f.set(manager.list());
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
	}

}
