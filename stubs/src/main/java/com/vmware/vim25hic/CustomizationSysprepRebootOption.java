// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public enum CustomizationSysprepRebootOption {

   REBOOT("reboot"),
   SHUTDOWN("shutdown");

   private final String value;

   CustomizationSysprepRebootOption(String value) {
      this.value = value;
   }

   public String value() {
      return value;
   }

   public static CustomizationSysprepRebootOption fromValue(String v) {
      for (CustomizationSysprepRebootOption c : values()) {
         if (c.value.equals(v)) {
            return c;
         }
      }
      throw new IllegalArgumentException(v);
   }
}
