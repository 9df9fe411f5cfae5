/*
 * A mutable bean that callers build one setter at a time. Every field starts null and stays null
 * until its setter runs, and nothing checks that the user, domain and desktop values belong
 * together.
 */
package com.vmware.vdi.vlsi.server.users;

/**
 * One user that holds a policy on a desktop pool without being entitled to it.
 */
public class UnentitledDesktopDetail {
   private String userName;
   private String domainName;
   private String desktopName;
   private String desktopDN;

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public String getDomainName() {
      return domainName;
   }

   public void setDomainName(String domainName) {
      this.domainName = domainName;
   }

   public void setDesktopName(String desktopName) {
      this.desktopName = desktopName;
   }

   public String getDesktopDN() {
      return desktopDN;
   }

   public void setDesktopDN(String desktopDN) {
      this.desktopDN = desktopDN;
   }
}
