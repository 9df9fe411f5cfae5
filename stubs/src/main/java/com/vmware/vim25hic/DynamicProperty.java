// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class DynamicProperty {

   protected String name;
   protected Object val;

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }

   public Object getVal() {
      return val;
   }

   public void setVal(Object value) {
      this.val = value;
   }
}
