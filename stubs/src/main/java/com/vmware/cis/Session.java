// Stand-in for the vapi session service (no registry serves it): written from its callers.
package com.vmware.cis;

import com.vmware.vapi.bindings.Service;

public interface Session extends Service {
   /** Creates a session for the caller's user name and password and returns its id. */
   char[] create();

   /** Ends the caller's session. */
   void delete();
}
