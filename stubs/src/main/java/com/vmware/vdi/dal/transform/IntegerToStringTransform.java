// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;

/**
 * A number stored as text.
 */
public class IntegerToStringTransform extends AbstractSingleAttrTransform<Integer, String> {
   private final Integer defaultValue;

   public IntegerToStringTransform(AttrDefn<String> storedAttr) {
      this(storedAttr, null);
   }

   public IntegerToStringTransform(AttrDefn<String> storedAttr, Integer defaultValue) {
      super(storedAttr);
      this.defaultValue = defaultValue;
   }

   @Override
   protected Integer get(String storedValue) {
      if (storedValue == null || storedValue.trim().isEmpty()) {
         return defaultValue;
      }
      try {
         return Integer.valueOf(storedValue.trim());
      } catch (NumberFormatException e) {
         return defaultValue;
      }
   }

   @Override
   protected String update(Integer value, String storedValue) {
      return value == null ? null : value.toString();
   }
}
