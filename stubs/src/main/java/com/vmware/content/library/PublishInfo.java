// Stand-in for the vapi content library type (no registry serves it): written from its callers.
package com.vmware.content.library;

public class PublishInfo {
   public enum AuthenticationMethod {
      BASIC, NONE
   }

   private Boolean published;
   private AuthenticationMethod authenticationMethod;
   private char[] password;

   public Boolean getPublished() {
      return published;
   }

   public void setPublished(Boolean published) {
      this.published = published;
   }

   /**
    * Write-only here, like the password; the vapi type has getters.
    */
   public void setAuthenticationMethod(AuthenticationMethod authenticationMethod) {
      this.authenticationMethod = authenticationMethod;
   }

   public void setPassword(char[] password) {
      this.password = password;
   }
}
