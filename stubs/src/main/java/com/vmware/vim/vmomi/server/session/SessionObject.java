// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.server.session;

/**
 * An object kept on a session; it is told when the session closes.
 */
public interface SessionObject {
   void sessionClosed();
}
