// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

/**
 * There is no indirectRemove constant, so fromValue throws for it, unlike vim25.
 */
public enum PropertyChangeOp {

   ADD("add"),
   REMOVE("remove"),
   ASSIGN("assign");

   private final String value;

   PropertyChangeOp(String value) {
      this.value = value;
   }

   public String value() {
      return value;
   }

   public static PropertyChangeOp fromValue(String v) {
      for (PropertyChangeOp c : values()) {
         if (c.value.equals(v)) {
            return c;
         }
      }
      throw new IllegalArgumentException(v);
   }
}
