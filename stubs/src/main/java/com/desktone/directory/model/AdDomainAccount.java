// Stand-in for the cloud directory model (no registry serves it): written from its callers.
package com.desktone.directory.model;

/** A service account of a domain and its status ("active", ...). */
public class AdDomainAccount {
   private final String loginName;
   private final String status;

   public AdDomainAccount(String loginName, String status) {
      this.loginName = loginName;
      this.status = status;
   }

   public String getLoginName() {
      return loginName;
   }

   public String getStatus() {
      return status;
   }
}
