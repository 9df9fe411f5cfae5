// Stand-in for the managed-object server framework's vmodl types (no registry serves it): written from its callers.
package com.vmware.vim.binding.vmodl;

/**
 * Binary (base64) value of the vmodl type system.
 */
public interface Binary {
   byte[] asArray();
}
