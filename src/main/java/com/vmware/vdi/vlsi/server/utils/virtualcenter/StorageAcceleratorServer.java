/*
 * Exposes the storage accelerator support checks as a managed object with Future-based results.
 * Each call creates a StorageAcceleratorManager from ViewAPIContext.get() and sets the SA_ status
 * string in the future. Any Throwable from the manager, including permission and not-found faults,
 * is routed into the future through FaultUtil.setExceptionInFuture instead of propagating.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.StorageAccelerator;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class StorageAcceleratorServer extends ManagedObjectBase implements StorageAccelerator {
    public StorageAcceleratorServer(final String moId,
                                           final AdapterServer server) {
        super(moId, server);
    }

    @Override
     public void isSupportedByServerDefinition(final Certificate.ServerDefinition server,
                                                final Future<String> f) {
        try {
            final ViewAPIContext ctx = ViewAPIContext.get();

            final StorageAcceleratorManager saManager = new StorageAcceleratorManager(ctx);
            f.set(saManager.isSupportedByServerDefinition(server));
        } catch (final Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

     @Override
     public void isSupportedByVirtualCenter(final VirtualCenterId vcId, final Future<String> f) {
        try {
            final ViewAPIContext ctx = ViewAPIContext.get();

            final StorageAcceleratorManager saManager = new StorageAcceleratorManager(ctx);
            f.set(saManager.isSupportedByVirtualCenter(vcId));
        } catch (final Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
     }
}
