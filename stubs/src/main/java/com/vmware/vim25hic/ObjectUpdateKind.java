// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public enum ObjectUpdateKind {

   MODIFY("modify"),
   ENTER("enter"),
   LEAVE("leave");

   private final String value;

   ObjectUpdateKind(String value) {
      this.value = value;
   }

   public String value() {
      return value;
   }

   public static ObjectUpdateKind fromValue(String v) {
      for (ObjectUpdateKind c : values()) {
         if (c.value.equals(v)) {
            return c;
         }
      }
      throw new IllegalArgumentException(v);
   }
}
