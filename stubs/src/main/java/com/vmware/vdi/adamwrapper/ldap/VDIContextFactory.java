// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.ldap;

import com.vmware.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.vmware.vdi.common.winauth.UserContextFactory;

/**
 * Opens directory sessions.
 */
public class VDIContextFactory {
   private VDIContextFactory() {
   }

   public static VDIContext defaultVDIContext() throws ADAMConnectionFailedException {
      return VDIContext.getDefaultContext();
   }

   /** A session for a user whose credentials were already checked. */
   public static VDIContext VDIContext(String userName) {
      return new VDIContext(userName, null);
   }

   /** Signs the user in to the domain, then opens a session for the user. */
   public static VDIContext VDIContext(String userName, String password, String domain) throws Exception {
      return new VDIContext(userName, UserContextFactory.userContext(domain, userName, password));
   }
}
