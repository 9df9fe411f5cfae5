// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.server;

import com.vmware.vim.vmomi.core.Future;

/**
 * The future the adapter hands to a managed object method; it knows the call it belongs to.
 */
public interface ServerFuture<T> extends Future<T> {
   Activation getActivation();
}
