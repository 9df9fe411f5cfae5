/*
 * Exposes the storage accelerator host listing as a managed object with Future-based results. Each
 * call builds a StorageAcceleratorHostManager from ViewAPIContext.get() and places the resulting
 * host array in the future. Any Throwable, including permission faults, is handed to
 * FaultUtil.setExceptionInFuture instead of being thrown.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.StorageAcceleratorHost;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class StorageAcceleratorHostServer extends ManagedObjectBase implements StorageAcceleratorHost {
    public StorageAcceleratorHostServer(final String moId,
                                        final AdapterServer server) {
        super(moId, server);
    }

    @Override
    public void listByVirtualCenter(final VirtualCenterId entityId,
                                    final Future<StorageAcceleratorHost.StorageAcceleratorHostInfo[]> f) {
        try {
            final ViewAPIContext ctx = ViewAPIContext.get();

            final StorageAcceleratorHostManager cbrcManager = new StorageAcceleratorHostManager(ctx);
            // When the vCenter id has no stored record, the manager returns null, and that null is
            // set as the future's value rather than as an error.
            f.set(cbrcManager.listByVirtualCenter(entityId));
        } catch (final Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
   }

    @Override
    public void listByServerDefinition(final Certificate.ServerDefinition serverDef,
                                       final Future<StorageAcceleratorHost.StorageAcceleratorHostInfo[]> f) {
        try {
            final ViewAPIContext ctx = ViewAPIContext.get();

            final StorageAcceleratorHostManager cbrcManager = new StorageAcceleratorHostManager(ctx);
            f.set(cbrcManager.listByServerDefinition(serverDef));
        } catch (final Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
