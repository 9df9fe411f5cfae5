// Stand-in for the product's admin library (no registry serves it): written from its callers.
package com.vmware.vdi.common.admin;

/**
 * A desktop policy held by a user who is no longer entitled to the desktop.
 */
public class AdminPolicyInfo {
   private final String domainName;
   private final String userName;
   private final String desktopDN;
   private final String desktopDisplayName;

   public AdminPolicyInfo(String domainName, String userName, String desktopDN, String desktopDisplayName) {
      this.domainName = domainName;
      this.userName = userName;
      this.desktopDN = desktopDN;
      this.desktopDisplayName = desktopDisplayName;
   }

   public String getDomainName() {
      return domainName;
   }

   public String getUserName() {
      return userName;
   }

   public String getDesktopDN() {
      return desktopDN;
   }

   public String getDesktopDisplayName() {
      return desktopDisplayName;
   }
}
