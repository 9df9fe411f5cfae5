// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public enum VirtualMachineRelocateTransformation {

   /**
    * Only SPARSE is defined here, so fromValue("flat") throws, while the vim API enum also has
    * FLAT.
    */
   SPARSE("sparse");

   private final String value;

   VirtualMachineRelocateTransformation(String value) {
      this.value = value;
   }

   public String value() {
      return value;
   }

   public static VirtualMachineRelocateTransformation fromValue(String v) {
      for (VirtualMachineRelocateTransformation c : values()) {
         if (c.value.equals(v)) {
            return c;
         }
      }
      throw new IllegalArgumentException(v);
   }
}
