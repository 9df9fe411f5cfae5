/*
 * Serves the pod endpoint managed object. Each call builds a PodEndpointManager with the current
 * ViewAPIContext and completes the Future with its result. Any Throwable, including permission and
 * not-found faults from the manager, is passed into the Future by FaultUtil instead of escaping
 * the method.
 */
package com.vmware.vdi.vlsi.server.federation;

import com.vmware.vdi.vlsi.binding.vdi.entity.PodEndpointId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.federation.PodEndpoint;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class PodEndpointServer extends ManagedObjectBase implements PodEndpoint {

    public PodEndpointServer(String moid, AdapterServer server) {
        super(moid, server);
    }

    @Override
    public void get(PodEndpointId podEndpointId, Future<PodEndpointInfo> f) {
       try {
          ViewAPIContext ctx = ViewAPIContext.get();
          PodEndpointManager manager = new PodEndpointManager(ctx);
          f.set(manager.get(podEndpointId));
       }catch(Throwable t) {
          FaultUtil.setExceptionInFuture(f, t);
       }
    }

    @Override
    public void list(PodId podId, Future<PodEndpointInfo[]> f) {
       try {
          ViewAPIContext ctx = ViewAPIContext.get();
          PodEndpointManager manager = new PodEndpointManager(ctx);
          // The array may be empty when no stored endpoint id ends with the pod's internal id.
          f.set(manager.list(podId));
       }catch(Throwable t) {
          FaultUtil.setExceptionInFuture(f, t);
       }
    }
}
