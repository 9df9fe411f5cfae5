// Stand-in for the product's Windows sign-in library (no registry serves it): domain sign-in is a host; written from its callers.
package com.vmware.vdi.common.winauth;

import com.vmware.vdi.crypto.SecurityManagerUtil;

public class UserContextFactory {

   /**
    * Signs the user in against the users of the stand-in domain (DomainUsers). The password is
    * either plain or a cipher string sealed under the master secret, as the callers hand it on.
    */
   public static UserContext userContext(String domain, String userName, String encryptedPassword)
         throws WinAuthException {
      if (userName == null || userName.isEmpty() || encryptedPassword == null || encryptedPassword.isEmpty()
            || !DomainUsers.check(domain, userName, plain(encryptedPassword))) {
         throw new WinAuthCodifiedException("Unknown user name or bad password", 1326, null, domain, null);
      }
      return new UserContext(domain, userName);
   }

   private static String plain(String password) {
      try {
         return SecurityManagerUtil.decryptAsText(password);
      } catch (IllegalStateException e) {
         return password;
      }
   }
}
