// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.helpdesk;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface Helpdesk extends ManagedObject {
   void getLogonTiming(Future<ManagedObjectReference> f);

   void getPerformance(Future<ManagedObjectReference> f);

   void getRemoteApplication(Future<ManagedObjectReference> f);

   void getRemoteAssistantTicket(Future<ManagedObjectReference> f);

   void getRemoteProcess(Future<ManagedObjectReference> f);

   void getViewClient(Future<ManagedObjectReference> f);
}
