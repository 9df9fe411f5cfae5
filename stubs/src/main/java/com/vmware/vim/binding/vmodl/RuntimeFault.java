// Stand-in for the managed-object server framework's vmodl types (no registry serves it): written from its callers.
package com.vmware.vim.binding.vmodl;

/**
 * Base of the faults any method may raise.
 */
public class RuntimeFault extends MethodFault {
   private static final long serialVersionUID = 1L;
}
