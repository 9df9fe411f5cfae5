/*
 * Serves the remote assistant ticket call. It wraps the string from
 * RemoteAssistantTicketManager.get, which may be null, in a RemoteAssistantTicketInfo and
 * completes the Future with it; any Throwable is handed to FaultUtil with the same future instead.
 */
package com.solbevo.vdi.vlsi.server.helpdesk;

import com.solbevo.vdi.vlsi.binding.vdi.entity.SessionId;
import com.solbevo.vdi.vlsi.binding.vdi.helpdesk.RemoteAssistantTicket;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class RemoteAssistantTicketServer extends ManagedObjectBase implements RemoteAssistantTicket
{

   public RemoteAssistantTicketServer(String id, AdapterServer adapterServer)
   {
      super(id, adapterServer);

   }

   @Override
   public void get(SessionId sessionId, Future<RemoteAssistantTicketInfo> future)
   {
      try
      {
         ViewAPIContext ctx = ViewAPIContext.get();
         RemoteAssistantTicketManager mgr = new RemoteAssistantTicketManager(ctx);
         // The info object is built before the manager call, but the future receives it only if
         // get returns without throwing.
         RemoteAssistantTicketInfo ticket = new RemoteAssistantTicketInfo();
         ticket.setTicket(mgr.get(sessionId));
         future.set(ticket);
      }
      catch (Throwable t)
      {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

}
