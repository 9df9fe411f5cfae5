// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.core;

/**
 * Result of a managed object method: the method completes it once, with a value or a fault.
 */
public interface Future<T> {
   void set();

   void set(T result);

   void setException(Exception fault);
}
