// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfCustomFieldValue {

   protected List<CustomFieldValue> customFieldValue;

   public List<CustomFieldValue> getCustomFieldValue() {
      if (customFieldValue == null) {
         customFieldValue = new ArrayList<>();
      }
      return customFieldValue;
   }
}
