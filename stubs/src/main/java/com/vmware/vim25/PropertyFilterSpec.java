// Stand-in for the VC server's vim API data type (no registry serves it): written from its callers.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PropertyFilterSpec {
   private final List<PropertySpec> propSet = new ArrayList<>();
   private final List<ObjectSpec> objectSet = new ArrayList<>();

   public List<PropertySpec> getPropSet() {
      return propSet;
   }

   public List<ObjectSpec> getObjectSet() {
      return objectSet;
   }
}
