// Stand-in for the VC server's vim API data type (no registry serves it): written from its callers.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ObjectContent {
   private ManagedObjectReference obj;
   private final List<DynamicProperty> propSet = new ArrayList<>();

   public ManagedObjectReference getObj() {
      return obj;
   }

   public void setObj(ManagedObjectReference obj) {
      this.obj = obj;
   }

   public List<DynamicProperty> getPropSet() {
      return propSet;
   }
}
