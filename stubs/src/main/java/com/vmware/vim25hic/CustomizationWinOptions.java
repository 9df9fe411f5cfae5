// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class CustomizationWinOptions extends CustomizationOptions {

   protected CustomizationSysprepRebootOption reboot;

   public CustomizationSysprepRebootOption getReboot() {
      return reboot;
   }

   public void setReboot(CustomizationSysprepRebootOption value) {
      this.reboot = value;
   }
}
