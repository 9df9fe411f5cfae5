package com.vmware.vdi.vlsi.server.helpdesk;

import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.RemoteProcess;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/*
 * Server API class for the ViewPod.RemoteProcess interface.
 */
public class RemoteProcessServer
extends ManagedObjectBase
implements RemoteProcess {

    /**
    * Create a RemoteProcess instance.
    *
    * @param id
    *           the ManagedObjectReference of the RemoteProcess
    *           instance
    * @param adapter
    *           the AdapterServer to which the instance is related.
    */
   public RemoteProcessServer(final String id, final AdapterServer adapter) {
       super(id, adapter);
   }

    /**
     * false comes back only for rejected process parameters. Privilege and operation failures
     * arrive as an exception in the future.
     */
    @Override
   public void endProcess(final SessionId sessionId, final RemoteProcessBase process, final Future<Boolean> f) {
        try {
            final ViewAPIContext apiCtx = ViewAPIContext.get();
            final RemoteProcessManager mgr = new RemoteProcessManager(apiCtx);
            f.set(mgr.endProcess(sessionId, process));

        } catch (final Throwable t) {
            // Any Throwable is delivered through the future rather than thrown to the caller.
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
