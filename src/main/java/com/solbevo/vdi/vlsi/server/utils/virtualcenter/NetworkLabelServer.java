/*
 * Exposes the network label lookups as a remote managed object. Each call creates a
 * NetworkLabelManager from the calling thread's ViewAPIContext and puts the manager's array, or
 * whatever it throws, into the supplied Future. The manager is rebuilt per call, so no state is
 * kept between requests.
 */
package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

import com.solbevo.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkLabel;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class NetworkLabelServer extends ManagedObjectBase implements NetworkLabel {

    public NetworkLabelServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    @Override
    public void listByHostOrCluster(HostOrClusterId clusterId, Future<NetworkLabelInfo[]> f) {

        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            NetworkLabelManager manager = new NetworkLabelManager(ctx);
            // Permission failures from the manager are thrown and therefore reach the caller
            // through the future, as any other error does.
            f.set(manager.listByHostOrCluster(clusterId));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void listByNetworkLabelSpec(NetworkLabelSpec spec, Future<NetworkLabelInfo[]> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            NetworkLabelManager manager = new NetworkLabelManager(ctx);
            // Invalid network types and permission faults from the manager end up in f through the
            // catch below.
            f.set(manager.listByNetworkLabelSpec(spec));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }

    }
}
