// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;

/**
 * The host part of a stored address, without a trailing ":port" (IPv6 brackets removed).
 */
public class HostTransform extends AbstractSingleAttrTransform<String, String> {
   public HostTransform(AttrDefn<String> storedAttr) {
      super(storedAttr);
   }

   @Override
   protected String get(String storedValue) {
      if (storedValue == null) {
         return null;
      }
      String s = storedValue.trim();
      if (s.startsWith("[")) {
         int end = s.indexOf(']');
         return end < 0 ? s : s.substring(1, end);
      }
      int colon = s.lastIndexOf(':');
      if (colon > 0 && s.indexOf(':') == colon && s.substring(colon + 1).matches("\\d+")) {
         return s.substring(0, colon);
      }
      return s;
   }

   @Override
   protected String update(String value, String storedValue) {
      return value;
   }
}
