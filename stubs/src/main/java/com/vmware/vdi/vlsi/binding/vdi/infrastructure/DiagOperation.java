// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface DiagOperation extends ManagedObject {
   void send(@name("request") DiagOpRequest request, Future<DiagOpResponse> f);

   public static class DiagOpRequest extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String message;
   }

   public static class DiagOpResponse extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String message;
      public String status;
   }
}
