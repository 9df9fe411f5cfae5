// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;

/**
 * Whether a text attribute is missing or empty.
 */
public class StringIsEmptyTransform extends AbstractReadOnlySingleAttrTransform<Boolean, String> {
   public StringIsEmptyTransform(AttrDefn<String> storedAttr) {
      super(storedAttr);
   }

   @Override
   protected Boolean get(String storedValue) {
      return storedValue == null || storedValue.isEmpty();
   }
}
