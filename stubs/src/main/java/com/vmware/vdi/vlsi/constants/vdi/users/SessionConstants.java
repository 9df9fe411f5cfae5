// Stand-in for the VLSI bindings' constants (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.constants.vdi.users;

public class SessionConstants {
   public enum SessionMessageType {
      INFO("INFO"),
      WARNING("WARNING"),
      ERROR("ERROR");

      private final String value;

      SessionMessageType(String value) {
         this.value = value;
      }

      /** Whether the given string is one of the values of this type. */
      public static boolean contains(String value) {
         for (SessionMessageType item : values()) {
            if (item.value.equals(value)) {
               return true;
            }
         }
         return false;
      }
   }
}
