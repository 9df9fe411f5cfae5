// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public enum ArrayUpdateOperation {

   ADD("add"),
   EDIT("edit"),
   REMOVE("remove");

   private final String value;

   ArrayUpdateOperation(String value) {
      this.value = value;
   }

   public String value() {
      return value;
   }

   public static ArrayUpdateOperation fromValue(String v) {
      for (ArrayUpdateOperation c : values()) {
         if (c.value.equals(v)) {
            return c;
         }
      }
      throw new IllegalArgumentException(v);
   }
}
