// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;

/**
 * A long number stored as text.
 */
public class LongToStringTransform extends AbstractSingleAttrTransform<Long, String> {
   private final Long defaultValue;

   public LongToStringTransform(AttrDefn<String> storedAttr) {
      this(storedAttr, null);
   }

   public LongToStringTransform(AttrDefn<String> storedAttr, Long defaultValue) {
      super(storedAttr);
      this.defaultValue = defaultValue;
   }

   @Override
   protected Long get(String storedValue) {
      if (storedValue == null || storedValue.trim().isEmpty()) {
         return defaultValue;
      }
      try {
         return Long.valueOf(storedValue.trim());
      } catch (NumberFormatException e) {
         return defaultValue;
      }
   }

   @Override
   protected String update(Long value, String storedValue) {
      return value == null ? null : value.toString();
   }
}
