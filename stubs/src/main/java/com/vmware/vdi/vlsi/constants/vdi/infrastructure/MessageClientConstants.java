// Stand-in for the VLSI bindings' constants (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.constants.vdi.infrastructure;

public class MessageClientConstants {
   /**
    * The message client types. The callers name none of them, so none is listed yet and
    * contains() accepts no type.
    */
   public enum MessageClientType {
      ;

      /** Whether the given string is the name of a message client type. */
      public static boolean contains(String value) {
         for (MessageClientType item : values()) {
            if (item.name().equals(value)) {
               return true;
            }
         }
         return false;
      }
   }
}
