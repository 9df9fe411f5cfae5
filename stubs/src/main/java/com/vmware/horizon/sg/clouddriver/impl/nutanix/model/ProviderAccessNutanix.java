// Stand-in for the cloud-driver model type (no registry serves it): written from its callers.
package com.vmware.horizon.sg.clouddriver.impl.nutanix.model;

/**
 * Where and as whom to reach the provider.
 */
public class ProviderAccessNutanix {
   private String url;
   private String username;
   private String password;
   private String thumbprint;

   public String getUrl() {
      return url;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public String getUsername() {
      return username;
   }

   public void setUsername(String username) {
      this.username = username;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   public void setThumbprint(String thumbprint) {
      this.thumbprint = thumbprint;
   }
}
