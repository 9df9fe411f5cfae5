// Stand-in for the vapi runtime type (no registry serves it): written from its callers.
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.core.ExecutionContext;

public final class SecurityContextFactory {
   private SecurityContextFactory() {
   }

   public static ExecutionContext.SecurityContext createUserPassSecurityContext(String userName, char[] password) {
      return new UserPassSecurityContext(userName, password);
   }

   /**
    * User name and password, as the session service's create call takes them.
    */
   public static final class UserPassSecurityContext implements ExecutionContext.SecurityContext {
      private final String userName;
      private final char[] password;

      private UserPassSecurityContext(String userName, char[] password) {
         this.userName = userName;
         this.password = password == null ? null : password.clone();
      }

      public String getUserName() {
         return userName;
      }
   }
}
