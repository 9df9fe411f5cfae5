// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.server.common;

/**
 * Transport binding of a session.
 */
public interface BindingInfo {
}
