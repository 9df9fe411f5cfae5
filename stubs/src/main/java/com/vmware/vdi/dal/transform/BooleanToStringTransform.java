// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;

/**
 * A flag stored as text ("true" or "false"; "1" also reads as true).
 */
public class BooleanToStringTransform extends AbstractSingleAttrTransform<Boolean, String> {
   private final Boolean defaultValue;

   public BooleanToStringTransform(AttrDefn<String> storedAttr) {
      this(storedAttr, null);
   }

   public BooleanToStringTransform(AttrDefn<String> storedAttr, Boolean defaultValue) {
      super(storedAttr);
      this.defaultValue = defaultValue;
   }

   @Override
   protected Boolean get(String storedValue) {
      if (storedValue == null || storedValue.isEmpty()) {
         return defaultValue;
      }
      return "true".equalsIgnoreCase(storedValue.trim()) || "1".equals(storedValue.trim());
   }

   @Override
   protected String update(Boolean value, String storedValue) {
      return value == null ? null : value.toString();
   }
}
