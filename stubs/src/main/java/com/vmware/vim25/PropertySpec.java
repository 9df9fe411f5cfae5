// Stand-in for the VC server's vim API data type (no registry serves it): written from its callers.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PropertySpec {
   private String type;
   private Boolean all;
   private final List<String> pathSet = new ArrayList<>();

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public Boolean isAll() {
      return all;
   }

   public void setAll(Boolean all) {
      this.all = all;
   }

   public List<String> getPathSet() {
      return pathSet;
   }
}
