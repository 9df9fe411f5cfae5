// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class CustomizationUserData {

   protected CustomizationName computerName;

   public CustomizationName getComputerName() {
      return computerName;
   }

   public void setComputerName(CustomizationName value) {
      this.computerName = value;
   }
}
