// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;

/**
 * A flag stored as a number: non-zero is true.
 */
public class BooleanToIntegerTransform extends AbstractSingleAttrTransform<Boolean, Integer> {
   private final Boolean defaultValue;

   public BooleanToIntegerTransform(AttrDefn<Integer> storedAttr) {
      this(storedAttr, null);
   }

   public BooleanToIntegerTransform(AttrDefn<Integer> storedAttr, Boolean defaultValue) {
      super(storedAttr);
      this.defaultValue = defaultValue;
   }

   @Override
   protected Boolean get(Integer storedValue) {
      return storedValue == null ? defaultValue : storedValue != 0;
   }

   @Override
   protected Integer update(Boolean value, Integer storedValue) {
      return value == null ? null : value ? 1 : 0;
   }
}
