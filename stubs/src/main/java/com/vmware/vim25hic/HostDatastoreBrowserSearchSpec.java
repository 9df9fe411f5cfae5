// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class HostDatastoreBrowserSearchSpec {

   protected List<FileQuery> query;
   protected FileQueryFlags details;
   protected List<String> matchPattern;

   public List<FileQuery> getQuery() {
      if (query == null) {
         query = new ArrayList<>();
      }
      return query;
   }

   public FileQueryFlags getDetails() {
      return details;
   }

   public void setDetails(FileQueryFlags value) {
      this.details = value;
   }

   public List<String> getMatchPattern() {
      if (matchPattern == null) {
         matchPattern = new ArrayList<>();
      }
      return matchPattern;
   }
}
