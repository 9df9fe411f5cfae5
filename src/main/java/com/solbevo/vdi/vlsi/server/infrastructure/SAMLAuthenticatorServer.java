/*
 * Serves the SAMLAuthenticator API operations by handing each call to a fresh
 * SAMLAuthenticatorManager built from the ViewAPIContext of the current request, then reporting
 * the outcome through the caller's Future. Each method follows the same try pattern: obtain the
 * context, build the manager, delegate, and complete the future with the result, or with no value
 * for delete and update. Any Throwable, errors included, is routed to FaultUtil instead of
 * escaping to the server.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.vlsi.binding.vdi.entity.SAMLAuthenticatorId;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.SAMLAuthenticator;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * SAMLAuthenticatorServer implements the functions for the SAMLAuthenticator API
 */
public class SAMLAuthenticatorServer extends ManagedObjectBase implements SAMLAuthenticator {

    public SAMLAuthenticatorServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    @Override
    public void create(SAMLAuthenticatorSpec spec, Future<SAMLAuthenticatorId> f) {
        // No manager is shared between calls, so each request works with its own context.
        try {
            final ViewAPIContext ctx = ViewAPIContext.get();
            SAMLAuthenticatorManager mgr = new SAMLAuthenticatorManager(ctx);
            f.set(mgr.create(spec));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void delete(SAMLAuthenticatorId sAMLAuthId, Future<Void> f) {
        try {
            final ViewAPIContext ctx = ViewAPIContext.get();
            SAMLAuthenticatorManager mgr = new SAMLAuthenticatorManager(ctx);
            mgr.delete(sAMLAuthId);
            // f.set() is reached only after the manager returns; if delete throws, the catch block
            // completes the future instead, and update follows the same order.
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void get(SAMLAuthenticatorId id, Future<SAMLAuthenticatorInfo> f) {
        try {
            final ViewAPIContext ctx = ViewAPIContext.get();
            SAMLAuthenticatorManager mgr = new SAMLAuthenticatorManager(ctx);
            f.set(mgr.get(id));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void list(Future<SAMLAuthenticatorInfo[]> f) {
        try {
            final ViewAPIContext ctx = ViewAPIContext.get();
            SAMLAuthenticatorManager mgr = new SAMLAuthenticatorManager(ctx);
            f.set(mgr.list());
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void update(SAMLAuthenticatorId id, MapEntry[] updateMap, Future<Void> f) {
        try {
            final ViewAPIContext ctx = ViewAPIContext.get();
            SAMLAuthenticatorManager mgr = new SAMLAuthenticatorManager(ctx);
            mgr.update(id, updateMap);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
