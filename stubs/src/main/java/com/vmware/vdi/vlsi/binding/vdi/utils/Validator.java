// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface Validator extends ManagedObject {
   void validateName(@name("spec") ValidationSpec spec, Future<ValidationResponse> f);

   public static class ValidationResponse extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean isUnique;
   }

   public static class ValidationSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String name;
      public String type;
   }
}
