// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public enum VirtualMachinePowerState {

   POWERED_OFF("poweredOff"),
   POWERED_ON("poweredOn"),
   SUSPENDED("suspended");

   private final String value;

   VirtualMachinePowerState(String value) {
      this.value = value;
   }

   public String value() {
      return value;
   }

   public static VirtualMachinePowerState fromValue(String v) {
      for (VirtualMachinePowerState c : values()) {
         if (c.value.equals(v)) {
            return c;
         }
      }
      throw new IllegalArgumentException(v);
   }
}
