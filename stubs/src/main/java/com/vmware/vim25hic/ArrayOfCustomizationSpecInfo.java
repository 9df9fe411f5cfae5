// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfCustomizationSpecInfo {

   protected List<CustomizationSpecInfo> customizationSpecInfo;

   public List<CustomizationSpecInfo> getCustomizationSpecInfo() {
      if (customizationSpecInfo == null) {
         customizationSpecInfo = new ArrayList<>();
      }
      return customizationSpecInfo;
   }
}
