package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageSnapshot;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Representation of base image virtual machine snapshot.
 */
public class BaseImageSnapshotServer extends ManagedObjectBase implements BaseImageSnapshot {
    public BaseImageSnapshotServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    /**
     * List the base image VM snapshots.
     *
     * @param vmId base image VM
     * @param f future receiving the snapshots of the base image VM
     */
    @Override
    public void list(BaseImageVmId vmId, Future<BaseImageSnapshotInfo[]> f) {
        try {
            // The manager is built per call from the current request's context, so permission
            // checks apply to that caller.
            ViewAPIContext ctx = ViewAPIContext.get();
            BaseImageSnapshotManager baseImageSnapshotManager = new BaseImageSnapshotManager(ctx);
            f.set(baseImageSnapshotManager.list(vmId));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
