// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.helpdesk;

import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface RemoteProcess extends ManagedObject {
   void endProcess(@name("sessionId") SessionId sessionId, @name("process") RemoteProcessBase process, Future<Boolean> f);

   public static class RemoteProcessBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer createTime;
      public String name;
      public Integer processId;
   }
}
