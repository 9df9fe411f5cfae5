// Stand-in for the product's Windows sign-in library (no registry serves it): domain sign-in is a host; written from its callers.
package com.vmware.vdi.common.winauth;

public class WinAuthUserInfo {
   private final String domainName;
   private final String userName;

   public WinAuthUserInfo(String domainName, String userName) {
      this.domainName = domainName;
      this.userName = userName;
   }

   public String getDomainName() {
      return domainName;
   }

   public String getUserName() {
      return userName;
   }
}
