// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.helpdesk;

import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface RemoteApplication extends ManagedObject {
   void endApplication(@name("id") SessionId id, @name("applicationId") String applicationId, Future<Void> f);

   void getS4BPairingMode(SessionId id, Future<String> f);
}
