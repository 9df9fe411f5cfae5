// Stand-in for the VLSI bindings' constants (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.constants.vdi.resources;

public class DesktopConstants {
   public enum DisplayProtocol {
      RDP("RDP"),
      PCOIP("PCOIP"),
      BLAST("BLAST");

      private final String value;

      DisplayProtocol(String value) {
         this.value = value;
      }

      /** Whether the given string is one of the values of this type. */
      public static boolean contains(String value) {
         for (DisplayProtocol item : values()) {
            if (item.value.equals(value)) {
               return true;
            }
         }
         return false;
      }
   }
}
