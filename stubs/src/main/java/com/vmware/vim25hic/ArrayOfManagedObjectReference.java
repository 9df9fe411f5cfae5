// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfManagedObjectReference {

   protected List<ManagedObjectReference> managedObjectReference;

   public List<ManagedObjectReference> getManagedObjectReference() {
      if (managedObjectReference == null) {
         managedObjectReference = new ArrayList<>();
      }
      return managedObjectReference;
   }
}
