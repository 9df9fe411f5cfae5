// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;

import java.util.Collection;

/**
 * The number of values of a multi-valued attribute.
 */
public class CollectionSizeTransform<C extends Collection<?>> extends AbstractReadOnlySingleAttrTransform<Integer, C> {
   public CollectionSizeTransform(AttrDefn<C> storedAttr) {
      super(storedAttr);
   }

   @Override
   protected Integer get(C storedValue) {
      return storedValue == null ? 0 : storedValue.size();
   }
}
