/*
 * Exposes the resource pool tree lookup as a remote managed object. Each call builds a
 * ResourcePoolManager from the calling thread's ViewAPIContext and puts the tree, or any throwable
 * raised while getting it, into the supplied Future.
 */
package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

import com.solbevo.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.ResourcePool;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ResourcePoolServer extends ManagedObjectBase implements ResourcePool {

    public ResourcePoolServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    @Override
    public void getResourcePoolTree(HostOrClusterId clusterId, Future<ResourcePoolInfo> f) {
        // Because Throwable is caught, permission, lookup and VC faults all reach the caller
        // through f rather than escaping this method.
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            ResourcePoolManager manager = new ResourcePoolManager(ctx);
            f.set(manager.getResourcePoolTree(clusterId));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
