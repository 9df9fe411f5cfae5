/*
 * Exposes create, delete, get, list and update operations on GSSAPI authenticators as a managed
 * object that delivers results through futures. Each method fetches the ViewAPIContext, builds a
 * new GSSAPIAuthenticatorManager around it and hands the manager's return value to the future. Any
 * Throwable, including one raised while getting the context, is put on the future as a fault by
 * FaultUtil instead of escaping the call. The class holds no fields, so nothing is shared between
 * calls apart from what the base class keeps.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.vlsi.binding.vdi.entity.GSSAPIAuthenticatorId;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.GSSAPIAuthenticator;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class GSSAPIAuthenticatorServer extends ManagedObjectBase implements GSSAPIAuthenticator {
    /**
     * Passes the managed object id and adapter server straight to the base class.
     */
    public GSSAPIAuthenticatorServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    @Override
    public void create(GSSAPIAuthenticatorSpec spec, Future<GSSAPIAuthenticatorId> future) {
        try {
            // The context is fetched inside the try so that a failure to obtain it is also
            // reported through the future.
            ViewAPIContext ctx = ViewAPIContext.get();
            GSSAPIAuthenticatorManager mgr = new GSSAPIAuthenticatorManager(ctx);
            // The future is set only after create returns; if create throws, this line is skipped
            // and the catch completes the future with a fault.
            future.set(mgr.create(spec));
        } catch (Throwable throwable) {
            // Catching Throwable rather than Exception means errors also end up on the future.
            FaultUtil.setExceptionInFuture(future, throwable);
        }
    }

    @Override
    public void delete(GSSAPIAuthenticatorId id, Future<Void> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GSSAPIAuthenticatorManager mgr = new GSSAPIAuthenticatorManager(ctx);
            mgr.delete(id);
            // Void futures are completed with the no-argument set once delete has returned without
            // throwing.
            future.set();
        } catch (Throwable throwable) {
            FaultUtil.setExceptionInFuture(future, throwable);
        }
    }

    @Override
    public void get(GSSAPIAuthenticatorId id, Future<GSSAPIAuthenticatorInfo> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GSSAPIAuthenticatorManager mgr = new GSSAPIAuthenticatorManager(ctx);
            future.set(mgr.get(id));
        } catch (Throwable throwable) {
            FaultUtil.setExceptionInFuture(future, throwable);
        }
    }

    @Override
    public void list(Future<GSSAPIAuthenticatorInfo[]> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GSSAPIAuthenticatorManager mgr = new GSSAPIAuthenticatorManager(ctx);
            future.set(mgr.list());
        } catch (Throwable throwable) {
            FaultUtil.setExceptionInFuture(future, throwable);
        }
    }

    @Override
    public void update(GSSAPIAuthenticatorId id, MapEntry[] updates, Future<Void> future ) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            GSSAPIAuthenticatorManager mgr = new GSSAPIAuthenticatorManager(ctx);
            // The updates array is passed to the manager as given.
            mgr.update(id, updates);
            future.set();
        } catch (Throwable throwable) {
            FaultUtil.setExceptionInFuture(future, throwable);
        }
    }
}
