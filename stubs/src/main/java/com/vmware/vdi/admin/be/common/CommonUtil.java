// Stand-in for the product's admin library (no registry serves it): written from its callers.
package com.vmware.vdi.admin.be.common;

import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.common.winauth.WinAuthException;
import com.vmware.vdi.sessionclientapi.RemoteSession;

public class CommonUtil {

   /**
    * A session operation is carried out on behalf of the signed-in administrator, so the context
    * must name a user.
    */
   public static void ensureUserSidIsSet(RemoteSession session, VDIContext context) {
      try {
         if (context != null && context.getUserContext() != null && context.getUserContext().getUserSID() != null) {
            return;
         }
      } catch (WinAuthException e) {
         throw new IllegalStateException("The signed-in user's SID is unknown: " + e.getMessage(), e);
      }
      throw new IllegalStateException("No signed-in user to act on session " + session.getServerDn());
   }
}
