/*
 * Serves gateway register, get, list and unregister calls as a managed object, delegating each to
 * a new GatewayManager built from the current ViewAPIContext. Results are set on the supplied
 * future. Any Throwable, including the permission, argument and lookup faults GatewayManager
 * raises, is placed on the future through FaultUtil rather than thrown to the caller.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.vlsi.binding.vdi.entity.GatewayId;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.Gateway;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class GatewayServer extends ManagedObjectBase implements Gateway {
    public GatewayServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    @Override
    public void register(GatewaySpec createSpec, Future<GatewayId> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GatewayManager gatewayManager = new GatewayManager(ctx);
            GatewayId entityId = gatewayManager.register(createSpec);
            // Reached only when register returned; any fault skips this line and is delivered by
            // the catch.
            future.set(entityId);
        } catch (Throwable throwable) {
            FaultUtil.setExceptionInFuture(future, throwable);
        }
    }

    @Override
    public void get(GatewayId gatewayId, Future<GatewayInfo> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GatewayManager gatewayManager = new GatewayManager(ctx);
            // Both not-found and wrong-type gateways arrive here as an entity-not-found fault from
            // the manager.
            GatewayInfo gatewayInfo = gatewayManager.get(gatewayId);
            future.set(gatewayInfo);
        } catch (Throwable throwable) {
            FaultUtil.setExceptionInFuture(future, throwable);
        }
    }

    @Override
    public void list(Future<GatewayInfo[]> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GatewayManager gatewayManager = new GatewayManager(ctx);
            GatewayInfo[] gatewayInfo = gatewayManager.list();
            future.set(gatewayInfo);
        } catch (Throwable throwable) {
            FaultUtil.setExceptionInFuture(future, throwable);
        }
    }

    @Override
    public void unregister(GatewayId entity, Future<Void> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GatewayManager gatewayManager = new GatewayManager(ctx);
            gatewayManager.unregister(entity);
            // Unregister has no result, so the future is completed empty once the manager returns.
            future.set();
        } catch (Throwable throwable) {
            FaultUtil.setExceptionInFuture(future, throwable);
        }
    }
}
