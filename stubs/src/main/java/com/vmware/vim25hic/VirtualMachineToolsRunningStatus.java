// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public enum VirtualMachineToolsRunningStatus {

   /**
    * No GUEST_TOOLS_EXECUTING_SCRIPTS here, so fromValue("guestToolsExecutingScripts") throws,
    * unlike the vim API enum.
    */
   GUEST_TOOLS_NOT_RUNNING("guestToolsNotRunning"),
   GUEST_TOOLS_RUNNING("guestToolsRunning");

   private final String value;

   VirtualMachineToolsRunningStatus(String value) {
      this.value = value;
   }

   public String value() {
      return value;
   }

   public static VirtualMachineToolsRunningStatus fromValue(String v) {
      for (VirtualMachineToolsRunningStatus c : values()) {
         if (c.value.equals(v)) {
            return c;
         }
      }
      throw new IllegalArgumentException(v);
   }
}
