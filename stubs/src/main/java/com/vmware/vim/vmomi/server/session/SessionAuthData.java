// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.server.session;

/**
 * Who a session is logged in as.
 */
public interface SessionAuthData extends SessionObject {
   String getUser();
}
