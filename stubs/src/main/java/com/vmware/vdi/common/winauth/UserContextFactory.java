// Stand-in for the product's Windows sign-in library (no registry serves it): domain sign-in is a host; written from its callers.
package com.vmware.vdi.common.winauth;

public class UserContextFactory {

   /**
    * Signs the user in. The stand-in domain accepts any user that gives a name and a password.
    */
   public static UserContext userContext(String domain, String userName, String encryptedPassword)
         throws WinAuthException {
      if (userName == null || userName.isEmpty() || encryptedPassword == null || encryptedPassword.isEmpty()) {
         throw new WinAuthCodifiedException("Unknown user name or bad password", 1326, null, domain, null);
      }
      return new UserContext(domain, userName);
   }
}
