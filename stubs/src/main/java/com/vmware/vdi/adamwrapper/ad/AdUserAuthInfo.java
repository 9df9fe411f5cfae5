// Stand-in for the domain directory service (sign-in and user lookup host, not rebuilt): written from its callers.
package com.vmware.vdi.adamwrapper.ad;

/**
 * A user signed in to a domain. There is no domain to check passwords against here, so a
 * password sign-in always fails.
 */
public class AdUserAuthInfo {
   private final String userSid;
   private boolean released;

   AdUserAuthInfo(String userSid) {
      this.userSid = userSid;
   }

   public static AdUserAuthInfo authenticate(String domain, String userName, Object password) throws Exception {
      throw new SecurityException("Sign-in to domain " + domain + " is not available for " + userName);
   }

   public String getUserSid() {
      return userSid;
   }

   public void release() {
      released = true;
   }
}
