// Stand-in for the VLSI bindings' constants (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.constants.vdi.utils.virtualcenter;

public class NetworkLabelConstants {
   public enum NetworkType {
      NETWORK("Network"),
      DISTRIBUTED_VIRTUAL_PORTGROUP("DistributedVirtualPortgroup"),
      OPAQUE_NETWORK("OpaqueNetwork");

      private final String value;

      NetworkType(String value) {
         this.value = value;
      }

      /** Whether the given string is one of the values of this type. */
      public static boolean contains(String value) {
         for (NetworkType item : values()) {
            if (item.value.equals(value)) {
               return true;
            }
         }
         return false;
      }
   }
}
