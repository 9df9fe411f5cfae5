/*
 * Answers the remote Datacenter.list call by building a DatacenterManager from the current
 * thread's ViewAPIContext and completing the future with its array.
 */
package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.Datacenter;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class DatacenterServer extends ManagedObjectBase implements Datacenter {

    public DatacenterServer(final String moId, final AdapterServer server) {
        super(moId, server);
    }

    public void list(final VirtualCenterId vcId, final Future<Datacenter.DatacenterInfo[]> f) {
        try {
            final ViewAPIContext ctx = ViewAPIContext.get();
            
            final DatacenterManager datacenterManager = new DatacenterManager(ctx);
            f.set(datacenterManager.list(vcId));
        } catch (final Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
