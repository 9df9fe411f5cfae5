// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

/**
 * There is no replace constant, so fromValue throws for it, unlike vim25.
 */
public enum VirtualDeviceConfigSpecFileOperation {

   CREATE("create"),
   DESTROY("destroy");

   private final String value;

   VirtualDeviceConfigSpecFileOperation(String value) {
      this.value = value;
   }

   public String value() {
      return value;
   }

   public static VirtualDeviceConfigSpecFileOperation fromValue(String v) {
      for (VirtualDeviceConfigSpecFileOperation c : values()) {
         if (c.value.equals(v)) {
            return c;
         }
      }
      throw new IllegalArgumentException(v);
   }
}
