// Stand-in for the VLSI bindings' constants (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.constants.vdi.utils.logcollector;

public class LogCollectorConstants {
   public enum LogCollectorComponentType {
      AGENT("AGENT"),
      AGENT_RDS("AGENT_RDS"),
      CONNECTION_SERVER("CONNECTION_SERVER");

      private final String value;

      LogCollectorComponentType(String value) {
         this.value = value;
      }

      /** Whether the given string is one of the values of this type. */
      public static boolean contains(String value) {
         for (LogCollectorComponentType item : values()) {
            if (item.value.equals(value)) {
               return true;
            }
         }
         return false;
      }
   }
}
