// Stand-in for the VLSI bindings' data type (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.util;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.Binary;

public class SecureString extends DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public Binary utf8String;

   public SecureString() {
   }

   public SecureString(Binary utf8String) {
      this.utf8String = utf8String;
   }
}
