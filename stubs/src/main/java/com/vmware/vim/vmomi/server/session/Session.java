// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.server.session;

/**
 * A client session: its login and the objects kept on it by name.
 */
public interface Session {
   String getId();

   SessionAuthData getAuthData();

   void setAuthData(SessionAuthData authData);

   SessionObject getSessionObject(String key);

   void putSessionObject(String key, SessionObject value);

   void closeSession();
}
