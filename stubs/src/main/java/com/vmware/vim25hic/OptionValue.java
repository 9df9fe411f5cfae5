// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class OptionValue {

   protected String key;
   protected Object value;

   public String getKey() {
      return key;
   }

   public void setKey(String value) {
      this.key = value;
   }

   public Object getValue() {
      return value;
   }

   public void setValue(Object value) {
      this.value = value;
   }
}
