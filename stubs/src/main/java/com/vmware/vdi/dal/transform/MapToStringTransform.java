// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map kept in one text attribute as "key=value" pairs separated by commas.
 */
public class MapToStringTransform extends AbstractSingleAttrTransform<Map<String, String>, String> {
   public MapToStringTransform(AttrDefn<String> storedAttr) {
      super(storedAttr);
   }

   @Override
   protected Map<String, String> get(String storedValue) {
      Map<String, String> result = new LinkedHashMap<String, String>();
      if (storedValue != null && !storedValue.isEmpty()) {
         for (String pair : storedValue.split(",")) {
            int eq = pair.indexOf('=');
            result.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
         }
      }
      return result;
   }

   @Override
   protected String update(Map<String, String> value, String storedValue) {
      if (value == null) {
         return null;
      }
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, String> e : value.entrySet()) {
         sb.append(sb.length() == 0 ? "" : ",").append(e.getKey()).append('=').append(e.getValue());
      }
      return sb.toString();
   }
}
