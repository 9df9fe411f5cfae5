// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;

import java.util.Collection;

/**
 * Whether a multi-valued attribute holds any value.
 */
public class CollectionIsNotEmptyTransform extends AbstractReadOnlySingleAttrTransform<Boolean, Collection<?>> {
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public CollectionIsNotEmptyTransform(AttrDefn<? extends Collection<?>> storedAttr) {
      super((AttrDefn) storedAttr);
   }

   @Override
   protected Boolean get(Collection<?> storedValue) {
      return storedValue != null && !storedValue.isEmpty();
   }
}
