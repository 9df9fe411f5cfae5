/*
 * Serves the base image snapshot list request by building a BaseImageSnapshotManager from the
 * current ViewAPIContext and completing the Future with the manager's array. Any Throwable,
 * including the manager's permission and entity-not-found faults, goes to
 * FaultUtil.setExceptionInFuture instead of escaping the call.
 */
package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

import com.solbevo.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageSnapshot;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class BaseImageSnapshotServer extends ManagedObjectBase implements BaseImageSnapshot {

    public BaseImageSnapshotServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    @Override
    public void list(BaseImageVmId vmId, Future<BaseImageSnapshotInfo[]> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            // A new manager is made for each request, so each call uses the context obtained for
            // that call.
            BaseImageSnapshotManager baseImageSnapshotManager = new BaseImageSnapshotManager(ctx);
            f.set(baseImageSnapshotManager.list(vmId));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }

    }
}
