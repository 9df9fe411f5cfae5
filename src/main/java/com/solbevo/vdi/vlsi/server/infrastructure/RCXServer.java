/*
 * Exposes the RCX operations as a managed object for the adapter server. Each method gets a
 * context from ViewAPIContext.get(), builds a new RCXManager for that call, and delegates to it.
 * The future is completed with the result, or with any Throwable through FaultUtil, so no
 * exception is thrown back to the adapter.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.vlsi.binding.vdi.entity.RCXClientId;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.RCX;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class RCXServer extends ManagedObjectBase implements RCX {

    public RCXServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    /**
     * API to Register RCX client and returns it's id
     **/
    @Override
    public void registerClient(RCXClientSpec spec, Future<RCXClientId> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            // A fresh manager per call binds its stores to the context just fetched.
            RCXManager mgr = new RCXManager(ctx);
            f.set(mgr.registerClient(spec));
        } catch (Throwable t) {
            // Catches Throwable, errors included, and hands it to the future.
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    /**
     * API to Un-Register RCX client
     **/
    @Override
    public void unregisterClient(RCXClientId id, Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            RCXManager mgr = new RCXManager(ctx);
            mgr.unregisterClient(id);
            // Void operations complete the future with no value once the manager returns.
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    /** API to update the RCX client configuration value on the server**/
    @Override
    public void updateClient(RCXClientId id, MapEntry[] updateMap, Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            RCXManager mgr = new RCXManager(ctx);
            mgr.updateClient(id, updateMap);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }


    /** API to List the RCX server Configuration**/
    @Override
    public void listServers(Future<RCXServerInfo[]> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            RCXManager mgr = new RCXManager(ctx);
            // A null result, meaning no servers, is passed to the future as is.
            f.set(mgr.listServers());
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
