// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ObjectContent {

   protected ManagedObjectReference obj;
   protected List<DynamicProperty> propSet;
   protected List<MissingProperty> missingSet;

   public ManagedObjectReference getObj() {
      return obj;
   }

   public void setObj(ManagedObjectReference value) {
      this.obj = value;
   }

   public List<DynamicProperty> getPropSet() {
      if (propSet == null) {
         propSet = new ArrayList<>();
      }
      return propSet;
   }

   public List<MissingProperty> getMissingSet() {
      if (missingSet == null) {
         missingSet = new ArrayList<>();
      }
      return missingSet;
   }
}
