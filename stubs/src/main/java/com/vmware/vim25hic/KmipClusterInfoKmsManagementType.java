// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

/**
 * Only two constants here, while vim25 also defines vCenter and trustAuthority, so fromValue
 * throws for those strings.
 */
public enum KmipClusterInfoKmsManagementType {

   UNKNOWN("unknown"),
   NATIVE_PROVIDER("nativeProvider");

   private final String value;

   KmipClusterInfoKmsManagementType(String value) {
      this.value = value;
   }

   public String value() {
      return value;
   }

   public static KmipClusterInfoKmsManagementType fromValue(String v) {
      for (KmipClusterInfoKmsManagementType c : values()) {
         if (c.value.equals(v)) {
            return c;
         }
      }
      throw new IllegalArgumentException(v);
   }
}
