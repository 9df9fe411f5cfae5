// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class CustomizationSysprep extends CustomizationIdentitySettings {

   protected CustomizationGuiUnattended guiUnattended;
   protected CustomizationUserData userData;
   protected CustomizationIdentification identification;

   public CustomizationGuiUnattended getGuiUnattended() {
      return guiUnattended;
   }

   public void setGuiUnattended(CustomizationGuiUnattended value) {
      this.guiUnattended = value;
   }

   public CustomizationUserData getUserData() {
      return userData;
   }

   public void setUserData(CustomizationUserData value) {
      this.userData = value;
   }

   public CustomizationIdentification getIdentification() {
      return identification;
   }

   public void setIdentification(CustomizationIdentification value) {
      this.identification = value;
   }
}
