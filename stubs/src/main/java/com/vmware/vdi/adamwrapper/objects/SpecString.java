// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stored form of the provisioning specs: "key=value" pairs separated by ";".
 */
final class SpecString {
   private SpecString() {
   }

   static Map<String, String> parse(String stored) {
      Map<String, String> map = new LinkedHashMap<String, String>();
      if (stored != null) {
         for (String pair : stored.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
               map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
         }
      }
      return map;
   }

   static String format(Map<String, ?> values) {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, ?> e : values.entrySet()) {
         if (e.getValue() != null) {
            sb.append(sb.length() == 0 ? "" : ";").append(e.getKey()).append('=').append(e.getValue());
         }
      }
      return sb.toString();
   }
}
