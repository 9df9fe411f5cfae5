// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface DiagOperation extends ManagedObject {
   void send(DiagOpRequest request, Future<DiagOpResponse> f);

   public static class DiagOpRequest extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String message;

      public String getMessage() {
         return message;
      }

      public void setMessage(String message) {
         this.message = message;
      }
   }

   public static class DiagOpResponse extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String message;
      public String status;

      public String getMessage() {
         return message;
      }

      public void setMessage(String message) {
         this.message = message;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }
   }
}
