// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class CustomizationSpec {

   protected CustomizationIdentitySettings identity;
   protected CustomizationOptions options;

   public CustomizationIdentitySettings getIdentity() {
      return identity;
   }

   public void setIdentity(CustomizationIdentitySettings value) {
      this.identity = value;
   }

   public CustomizationOptions getOptions() {
      return options;
   }

   public void setOptions(CustomizationOptions value) {
      this.options = value;
   }
}
