// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.SecurityServerId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface SecurityServerHealth extends ManagedObject {
   void get(SecurityServerId id, Future<SecurityServerHealthInfo> f);

   void list(Future<SecurityServerHealthInfo[]> f);

   public static class SecurityServerHealthInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;
   }
}
