// Stand-in for the managed-object server framework's vmodl types (no registry serves it): written from its callers.
package com.vmware.vim.binding.vmodl;

/**
 * A managed object: a server-side object reached through its reference.
 */
public interface ManagedObject {
   ManagedObjectReference _getRef();
}
