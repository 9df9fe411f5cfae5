// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public enum VirtualMachineMovePriority {

   /**
    * Only this constant is defined here, so fromValue("lowPriority") or fromValue("highPriority")
    * throws, unlike the vim API enum, which has both.
    */
   DEFAULT_PRIORITY("defaultPriority");

   private final String value;

   VirtualMachineMovePriority(String value) {
      this.value = value;
   }

   public String value() {
      return value;
   }

   public static VirtualMachineMovePriority fromValue(String v) {
      for (VirtualMachineMovePriority c : values()) {
         if (c.value.equals(v)) {
            return c;
         }
      }
      throw new IllegalArgumentException(v);
   }
}
