// Stand-in for the managed-object server framework's vmodl types (no registry serves it): written from its callers.
package com.vmware.vim.binding.vmodl;

/**
 * Base of all vmodl faults. Faults are unchecked, so managed object methods may throw them
 * directly; the adapter hands them to the caller like a fault set on the future.
 */
public class MethodFault extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private String message;

   public void setMessage(String message) {
      this.message = message;
   }

   @Override
   public String getMessage() {
      return message;
   }
}
