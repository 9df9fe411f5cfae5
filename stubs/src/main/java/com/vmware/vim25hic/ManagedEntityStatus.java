// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public enum ManagedEntityStatus {

   GRAY("gray"),
   GREEN("green"),
   YELLOW("yellow"),
   RED("red");

   private final String value;

   ManagedEntityStatus(String value) {
      this.value = value;
   }

   public String value() {
      return value;
   }

   public static ManagedEntityStatus fromValue(String v) {
      for (ManagedEntityStatus c : values()) {
         if (c.value.equals(v)) {
            return c;
         }
      }
      throw new IllegalArgumentException(v);
   }
}
