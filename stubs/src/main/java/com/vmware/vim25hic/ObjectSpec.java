// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ObjectSpec {

   protected ManagedObjectReference obj;
   protected Boolean skip;
   protected List<SelectionSpec> selectSet;

   public ManagedObjectReference getObj() {
      return obj;
   }

   public void setObj(ManagedObjectReference value) {
      this.obj = value;
   }

   public Boolean isSkip() {
      return skip;
   }

   public void setSkip(Boolean value) {
      this.skip = value;
   }

   public List<SelectionSpec> getSelectSet() {
      if (selectSet == null) {
         selectSet = new ArrayList<>();
      }
      return selectSet;
   }
}
