// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfDatastoreHostMount {

   protected List<DatastoreHostMount> datastoreHostMount;

   public List<DatastoreHostMount> getDatastoreHostMount() {
      if (datastoreHostMount == null) {
         datastoreHostMount = new ArrayList<>();
      }
      return datastoreHostMount;
   }
}
