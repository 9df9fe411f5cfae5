// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class HostDatastoreBrowserSearchResults {

   protected ManagedObjectReference datastore;
   protected List<FileInfo> file;

   public ManagedObjectReference getDatastore() {
      return datastore;
   }

   public void setDatastore(ManagedObjectReference value) {
      this.datastore = value;
   }

   public List<FileInfo> getFile() {
      if (file == null) {
         file = new ArrayList<>();
      }
      return file;
   }
}
