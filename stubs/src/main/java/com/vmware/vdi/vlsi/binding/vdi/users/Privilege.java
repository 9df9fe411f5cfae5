// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.users;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface Privilege extends ManagedObject {
   void listSelectablePrivileges(Future<PrivilegeInfo[]> f);

   public static class PrivilegeInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String name;

      public void setName(String name) {
         this.name = name;
      }
   }
}
