/*
 * Exposes the pod get, list and update calls as an asynchronous managed object. Each method builds
 * a fresh PodManager from the current ViewAPIContext, runs the call, and completes the future with
 * the result. Any Throwable, including one raised while obtaining the context, is passed to the
 * future through FaultUtil instead of being thrown to the caller.
 */
package com.solbevo.vdi.vlsi.server.federation;

import com.solbevo.vdi.vlsi.binding.vdi.entity.PodId;
import com.solbevo.vdi.vlsi.binding.vdi.federation.Pod;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Server implementation of federation.Pod interface.
 */
public class PodServer extends ManagedObjectBase implements Pod {
    /**
     * Creates a new Pod server object with the specified id.
     *
     * @param  moid                        Id of the new server object.
     * @param  server                      AdapterServer for the server object.
     */
    public PodServer(String moid, AdapterServer server) {
        super(moid, server);
    }

    public void get(PodId podId, Future<Pod.PodInfo> f) {
        try {
            final ViewAPIContext ctx = ViewAPIContext.get();
            final PodManager manager = new PodManager(ctx);
            f.set(manager.get(podId));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    public void list(Future<Pod.PodInfo[]> f) {
        try {
            final ViewAPIContext ctx = ViewAPIContext.get();
            final PodManager manager = new PodManager(ctx);
            f.set(manager.list());
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    public void update(PodId podId, MapEntry[] map, Future<Void> f) {
        try {
            final ViewAPIContext ctx = ViewAPIContext.get();
            final PodManager manager = new PodManager(ctx);
            manager.update(podId, map);
            // Completes the void future with no value, and only after the update has returned
            // without throwing.
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
