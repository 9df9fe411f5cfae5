/*
 * Exposes the gateway-access user and group operations as a managed object, adapting the
 * future-based interface to GatewayAccessUserOrGroupManager. Each method takes the current
 * ViewAPIContext, builds a fresh manager from it, and completes the future with the manager's
 * result. Any Throwable, faults and runtime errors alike, is passed to FaultUtil to fail the
 * future rather than escaping the call.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.users.GatewayAccessUserOrGroup;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class GatewayAccessUserOrGroupServer extends ManagedObjectBase implements GatewayAccessUserOrGroup {
    public GatewayAccessUserOrGroupServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    /*
     * Create is used to create Gateway Access users or groups.
     */
    @Override
    public void create(GatewayAccessUserOrGroupData data, Future<UserOrGroupId> f) {
        try {
            // The context lookup sits inside the try, so a failure to obtain it also reaches the
            // caller through the future.
            ViewAPIContext ctx = ViewAPIContext.get();
            GatewayAccessUserOrGroupManager mgr = new GatewayAccessUserOrGroupManager(ctx);
            f.set(mgr.create(data));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    /*
     * Get is used to get Gateway Access users or groups.
     */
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

    /*
     * Delete is used to delete Gateway Access users or groups.
     */
    @Override
    public void delete(UserOrGroupId id, Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GatewayAccessUserOrGroupManager mgr = new GatewayAccessUserOrGroupManager(ctx);
            mgr.delete(id);
            // Delete has no result, so the Void future is completed with no value, and only after
            // the removal has been written.
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    /*
     * List is used to list Gateway Access users and groups.
     */
    @Override
    public void list(Future<GatewayAccessUserOrGroupInfo[]> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GatewayAccessUserOrGroupManager mgr = new GatewayAccessUserOrGroupManager(ctx);
            // The future may receive null when no member set has ever been stored.
            f.set(mgr.list());
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
