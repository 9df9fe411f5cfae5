// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class PropertyFilterUpdate {

   protected ManagedObjectReference filter;
   protected List<ObjectUpdate> objectSet;

   public ManagedObjectReference getFilter() {
      return filter;
   }

   public void setFilter(ManagedObjectReference value) {
      this.filter = value;
   }

   public List<ObjectUpdate> getObjectSet() {
      if (objectSet == null) {
         objectSet = new ArrayList<>();
      }
      return objectSet;
   }
}
