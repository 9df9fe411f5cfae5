// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.server;

import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * Checks a call before the adapter runs it: the validator either passes it or fails it with a fault.
 */
public interface ActivationValidator {
   void validate(Activation activation, Future future);

   interface Future {
      void setValid();

      void setFault(MethodFault fault);
   }
}
