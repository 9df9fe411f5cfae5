/*
 * Exposes the proxy configuration as a managed object with asynchronous get and update calls. Each
 * call takes the current request's API context and builds a new manager for it. The result, or any
 * throwable including permission failures, is delivered through the supplied Future instead of
 * being thrown to the caller.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.NetworkProxyConfiguration;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class NetworkProxyConfigurationServer extends ManagedObjectBase implements NetworkProxyConfiguration {

    public NetworkProxyConfigurationServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    @Override
    public void get(Future<NetworkProxyConfigurationDetail> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            NetworkProxyConfigurationManager manager = new NetworkProxyConfigurationManager(ctx);
            f.set(manager.get());
        } catch (Throwable t) {
            // Catching Throwable means any error, even an Error, ends up in the future, so the
            // caller is not left waiting.
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void update(MapEntry[] updates, Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            NetworkProxyConfigurationManager manager = new NetworkProxyConfigurationManager(ctx);
            manager.update(updates);
            // Completed only after manager.update returns. If the update throws, the future is
            // failed instead.
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
