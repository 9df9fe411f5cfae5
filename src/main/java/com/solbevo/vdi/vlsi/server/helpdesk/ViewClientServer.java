/*
 * Exposes the helpdesk client-info call as a managed object: each get builds a ViewClientManager
 * from the current API context and completes the future with its result, which may be null.
 */
package com.solbevo.vdi.vlsi.server.helpdesk;

import com.solbevo.vdi.vlsi.binding.vdi.entity.SessionId;
import com.solbevo.vdi.vlsi.binding.vdi.helpdesk.ViewClient;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ViewClientServer extends ManagedObjectBase implements ViewClient {

    public ViewClientServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    @Override
    public void get(SessionId sessionId, Future<ViewClientInfo> f) {
        try {
            ViewAPIContext apiCtx = ViewAPIContext.get();
            ViewClientManager mgr = new ViewClientManager(apiCtx);
            f.set(mgr.get(sessionId));
        } catch (Throwable t) {
            // Any Throwable, including a fault raised by the manager, completes the future
            // exceptionally instead of escaping the call.
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
