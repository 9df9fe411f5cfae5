// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public enum VirtualDeviceConfigSpecOperation {

   ADD("add"),
   REMOVE("remove"),
   EDIT("edit");

   private final String value;

   VirtualDeviceConfigSpecOperation(String value) {
      this.value = value;
   }

   public String value() {
      return value;
   }

   public static VirtualDeviceConfigSpecOperation fromValue(String v) {
      for (VirtualDeviceConfigSpecOperation c : values()) {
         if (c.value.equals(v)) {
            return c;
         }
      }
      throw new IllegalArgumentException(v);
   }
}
