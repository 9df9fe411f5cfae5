// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public enum HostSystemPowerState {

   POWERED_ON("poweredOn"),
   POWERED_OFF("poweredOff"),
   STAND_BY("standBy"),
   UNKNOWN("unknown");

   private final String value;

   HostSystemPowerState(String value) {
      this.value = value;
   }

   public String value() {
      return value;
   }

   public static HostSystemPowerState fromValue(String v) {
      for (HostSystemPowerState c : values()) {
         if (c.value.equals(v)) {
            return c;
         }
      }
      throw new IllegalArgumentException(v);
   }
}
