// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class PropertyFilterSpec {

   protected List<PropertySpec> propSet;
   protected List<ObjectSpec> objectSet;
   protected Boolean reportMissingObjectsInResults;

   public List<PropertySpec> getPropSet() {
      if (propSet == null) {
         propSet = new ArrayList<>();
      }
      return propSet;
   }

   public List<ObjectSpec> getObjectSet() {
      if (objectSet == null) {
         objectSet = new ArrayList<>();
      }
      return objectSet;
   }

   public Boolean isReportMissingObjectsInResults() {
      return reportMissingObjectsInResults;
   }

   public void setReportMissingObjectsInResults(Boolean value) {
      this.reportMissingObjectsInResults = value;
   }
}
