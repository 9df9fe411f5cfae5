/*
 * Exposes the CEIP get, update and login-type operations as an asynchronous managed object. Each
 * call fetches the current ViewAPIContext, builds a new CEIPManager on it and delegates the work.
 * The future is then completed with the result, or, for any Throwable, with a fault through
 * FaultUtil.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.CEIP;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * MOB implementation of {@link CEIP} binding.
 */
public class CEIPServer extends ManagedObjectBase implements CEIP {

    public CEIPServer(final String moId, final AdapterServer adapter) {
        super(moId, adapter);
    }

    @Override
    public void get(final Future<CEIPInfo> future) {
        try {
            // The context is looked up and the manager created on every call, so this class keeps
            // no CEIP state between requests.
            ViewAPIContext context = ViewAPIContext.get();
            CEIPManager manager = new CEIPManager(context);
            future.set(manager.get());
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }

    @Override
    public void update(MapEntry[] property, Future<Void> future) {
        try {
            ViewAPIContext context = ViewAPIContext.get();
            CEIPManager manager = new CEIPManager(context);
            manager.update(property);
            // Success is signalled only after manager.update returns without throwing; a failure
            // skips this line and goes to the catch.
            future.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }

    @Override
    public void setLoginType (CEIPLoginTypeSpec spec, Future<Void> future) {
        try {
            ViewAPIContext context = ViewAPIContext.get();
            CEIPManager manager = new CEIPManager(context);
            manager.setLoginType(spec);
            future.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }
}
