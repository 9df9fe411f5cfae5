// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class CustomizationIdentification {

   protected String joinWorkgroup;
   protected String joinDomain;
   protected String domainAdmin;
   protected CustomizationPassword domainAdminPassword;

   public String getJoinWorkgroup() {
      return joinWorkgroup;
   }

   public void setJoinWorkgroup(String value) {
      this.joinWorkgroup = value;
   }

   public String getJoinDomain() {
      return joinDomain;
   }

   public void setJoinDomain(String value) {
      this.joinDomain = value;
   }

   public String getDomainAdmin() {
      return domainAdmin;
   }

   public void setDomainAdmin(String value) {
      this.domainAdmin = value;
   }

   public CustomizationPassword getDomainAdminPassword() {
      return domainAdminPassword;
   }

   public void setDomainAdminPassword(CustomizationPassword value) {
      this.domainAdminPassword = value;
   }
}
