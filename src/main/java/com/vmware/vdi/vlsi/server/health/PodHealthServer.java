/*
 * Serves the pod health calls as a managed object. Each call reads the current request's
 * ViewAPIContext, builds a PodHealthManager on it and completes the Future with the manager's
 * result. Any Throwable, such as the faults PodHealthManager raises for the local pod, a missing
 * pod or a missing privilege, is passed into the Future through FaultUtil instead of being thrown.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.health.PodHealth;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class PodHealthServer extends ManagedObjectBase implements PodHealth {

    public PodHealthServer (String moid, AdapterServer server) {
        super(moid, server);
    }

    @Override
    public void get(PodId podId, Future<PodHealth.PodHealthInfo> f) {
        try {
           /*
            * This method returns the health info of the given pod.
            */
            ViewAPIContext ctx = ViewAPIContext.get();
            // The manager opens its stores from this context, so it is built per call and not kept
            // on the server object.
            PodHealthManager manager = new PodHealthManager(ctx);

            f.set(manager.get(podId));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void list(Future<PodHealth.PodHealthInfo[]> f) {
        try {
           /*
            * This method returns the health info of all pods other than the local one.
            */
            ViewAPIContext ctx = ViewAPIContext.get();
            PodHealthManager manager = new PodHealthManager(ctx);

            f.set(manager.list());
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
