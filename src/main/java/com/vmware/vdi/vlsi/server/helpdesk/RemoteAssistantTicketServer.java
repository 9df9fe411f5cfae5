package com.vmware.vdi.vlsi.server.helpdesk;

import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.RemoteAssistantTicket;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/*
 * Server API class for the ViewPod.RemoteAssistantTicket interface.
 */
public class RemoteAssistantTicketServer
extends ManagedObjectBase
implements RemoteAssistantTicket {

    /**
    * Create a RemoteAssistantTicket instance.
    *
    * @param id
    *           the ManagedObjectReference of the RemoteAssistantTicket
    *           instance
    * @param adapter
    *           the AdapterServer to which the instance is related.
    */
   public RemoteAssistantTicketServer(final String id, final AdapterServer adapter) {
       super(id, adapter);
   }


    /**
     * The manager's ticket is wrapped in RemoteAssistantTicketInfo. A null ticket is still
     * delivered as an info object whose ticket is null.
     */
    @Override
   public void get(final SessionId sessionId, final Future<RemoteAssistantTicketInfo> f) {
        try {
            final ViewAPIContext apiCtx = ViewAPIContext.get();
            final RemoteAssistantTicketManager mgr = new RemoteAssistantTicketManager(apiCtx);
            RemoteAssistantTicketInfo ticket = new RemoteAssistantTicketInfo();
            ticket.setTicket(mgr.get(sessionId));
            f.set(ticket);

        } catch (final Throwable t) {
            // Any Throwable, including privilege faults, completes the future exceptionally
            // instead of propagating.
            FaultUtil.setExceptionInFuture(f, t);
        }
    }


}
