/*
 * Exposes three remote lookups of network interface card info, keyed by a base image snapshot, a
 * VM template or a base image VM. Each call builds a fresh NetworkInterfaceCardManager from the
 * calling thread's ViewAPIContext, delegates to it, and delivers the array or the failure through
 * the supplied Future instead of a return value.
 */
package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

import com.solbevo.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VmTemplateId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkInterfaceCard;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class NetworkInterfaceCardServer extends ManagedObjectBase implements NetworkInterfaceCard {

    public NetworkInterfaceCardServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    /**
     * The body is repeated in the two methods below; only the id type and the manager method
     * differ.
     */
    @Override
    public void listBySnapshot(BaseImageSnapshotId snapshotId, Future<NetworkInterfaceCardInfo[]> f) {

        // Catching Throwable sends every failure, including runtime faults thrown by the manager,
        // into the future, so the caller always gets a value or an error through f.
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            NetworkInterfaceCardManager manager = new NetworkInterfaceCardManager(ctx);
            // The context is read inside the try, so a failure to obtain it is also reported
            // through the future.
            f.set(manager.listBySnapshot(snapshotId));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void listByTemplate(VmTemplateId templateId, Future<NetworkInterfaceCardInfo[]> f) {

        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            NetworkInterfaceCardManager manager = new NetworkInterfaceCardManager(ctx);
            f.set(manager.listByTemplate(templateId));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void listByBaseImageVm(BaseImageVmId baseImageVmId, Future<NetworkInterfaceCardInfo[]> f) {

        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            NetworkInterfaceCardManager manager = new NetworkInterfaceCardManager(ctx);
            f.set(manager.listByBaseImageVm(baseImageVmId));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
