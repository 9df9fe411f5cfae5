// Stand-in for the managed-object server framework's vmodl types (no registry serves it): written from its callers.
package com.vmware.vim.binding.impl.vmodl;

import java.io.Serializable;

/**
 * Base of the data objects of the bindings.
 */
public class DynamicDataImpl implements Serializable {
   private static final long serialVersionUID = 1L;
}
