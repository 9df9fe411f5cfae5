// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.server.mob;

import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionAuthData;

/**
 * Logs a browser session in with a user name and password: the authenticator sets the session's
 * auth data on the future, or null when the login fails.
 */
public interface Authenticator {
   void authenticate(String username, String password, Future f);

   interface Future {
      void setSessionAuthData(SessionAuthData authData);

      Session getSession();
   }
}
