// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class PropertyChange {

   protected String name;
   protected PropertyChangeOp op;
   protected Object val;

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }

   public PropertyChangeOp getOp() {
      return op;
   }

   public void setOp(PropertyChangeOp value) {
      this.op = value;
   }

   public Object getVal() {
      return val;
   }

   public void setVal(Object value) {
      this.val = value;
   }
}
