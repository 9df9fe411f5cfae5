// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfCustomFieldDef {

   protected List<CustomFieldDef> customFieldDef;

   public List<CustomFieldDef> getCustomFieldDef() {
      if (customFieldDef == null) {
         customFieldDef = new ArrayList<>();
      }
      return customFieldDef;
   }
}
