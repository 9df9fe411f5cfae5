// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public enum VirtualMachineToolsVersionStatus {

   /**
    * The vim API enum also has guestToolsTooOld and guestToolsBlacklisted; fromValue throws on
    * both here.
    */
   GUEST_TOOLS_NOT_INSTALLED("guestToolsNotInstalled"),
   GUEST_TOOLS_NEED_UPGRADE("guestToolsNeedUpgrade"),
   GUEST_TOOLS_CURRENT("guestToolsCurrent"),
   GUEST_TOOLS_UNMANAGED("guestToolsUnmanaged"),
   GUEST_TOOLS_SUPPORTED_OLD("guestToolsSupportedOld"),
   GUEST_TOOLS_SUPPORTED_NEW("guestToolsSupportedNew"),
   GUEST_TOOLS_TOO_NEW("guestToolsTooNew");

   private final String value;

   VirtualMachineToolsVersionStatus(String value) {
      this.value = value;
   }

   public String value() {
      return value;
   }

   public static VirtualMachineToolsVersionStatus fromValue(String v) {
      for (VirtualMachineToolsVersionStatus c : values()) {
         if (c.value.equals(v)) {
            return c;
         }
      }
      throw new IllegalArgumentException(v);
   }
}
