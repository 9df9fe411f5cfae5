// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class PropertySpec {

   protected String type;
   protected Boolean all;
   protected List<String> pathSet;

   public String getType() {
      return type;
   }

   public void setType(String value) {
      this.type = value;
   }

   public Boolean isAll() {
      return all;
   }

   public void setAll(Boolean value) {
      this.all = value;
   }

   public List<String> getPathSet() {
      if (pathSet == null) {
         pathSet = new ArrayList<>();
      }
      return pathSet;
   }
}
