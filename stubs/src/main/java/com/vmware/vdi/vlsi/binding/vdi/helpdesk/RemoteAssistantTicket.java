// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.helpdesk;

import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface RemoteAssistantTicket extends ManagedObject {
   void get(SessionId sessionId, Future<RemoteAssistantTicketInfo> f);

   public static class RemoteAssistantTicketInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String ticket;

      public void setTicket(String ticket) {
         this.ticket = ticket;
      }
   }
}
