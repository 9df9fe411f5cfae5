/*
 * Adapts the CustomizationSpec managed-object interface to CustomizationSpecManager. The call gets
 * the current ViewAPIContext, builds a manager, and completes the Future with the spec array. That
 * array is null when the vCenter has no specs. Any Throwable is passed to the Future instead of
 * being thrown.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.CustomizationSpec;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class CustomizationSpecServer extends ManagedObjectBase implements CustomizationSpec {

    public CustomizationSpecServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    @Override
    public void list(VirtualCenterId virtualCenterId, Future<CustomizationSpecInfo[]> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            CustomizationSpecManager manager = new CustomizationSpecManager(ctx);
            f.set(manager.list(virtualCenterId));
        } catch (Throwable t) {
            // Permission and not-found faults from the manager reach the caller only through the
            // Future.
            FaultUtil.setExceptionInFuture(f,  t);
        }
    }
}
