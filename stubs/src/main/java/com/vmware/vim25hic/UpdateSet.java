// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class UpdateSet {

   protected String version;
   protected List<PropertyFilterUpdate> filterSet;

   public String getVersion() {
      return version;
   }

   public void setVersion(String value) {
      this.version = value;
   }

   public List<PropertyFilterUpdate> getFilterSet() {
      if (filterSet == null) {
         filterSet = new ArrayList<>();
      }
      return filterSet;
   }
}
