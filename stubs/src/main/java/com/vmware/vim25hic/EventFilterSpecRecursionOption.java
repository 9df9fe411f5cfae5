// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public enum EventFilterSpecRecursionOption {

   SELF("self"),
   ALL("all");

   private final String value;

   EventFilterSpecRecursionOption(String value) {
      this.value = value;
   }

   public String value() {
      return value;
   }

   public static EventFilterSpecRecursionOption fromValue(String v) {
      for (EventFilterSpecRecursionOption c : values()) {
         if (c.value.equals(v)) {
            return c;
         }
      }
      throw new IllegalArgumentException(v);
   }
}
