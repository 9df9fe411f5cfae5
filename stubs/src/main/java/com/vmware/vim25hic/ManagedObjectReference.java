// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class ManagedObjectReference implements java.io.Serializable {

   protected String type;
   protected String value;

   public String getType() {
      return type;
   }

   public void setType(String value) {
      this.type = value;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }
}
