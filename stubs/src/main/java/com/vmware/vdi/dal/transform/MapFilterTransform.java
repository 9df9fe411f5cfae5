// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The entries of a map attribute whose keys are among the given names.
 */
public class MapFilterTransform extends AbstractReadOnlySingleAttrTransform<Map<String, String>, Map<String, String>> {
   private final Set<String> keys = new HashSet<String>();

   public MapFilterTransform(AttrDefn<Map<String, String>> storedAttr, Object[] keys) {
      super(storedAttr);
      for (Object k : keys) {
         this.keys.add(k instanceof Enum ? ((Enum<?>) k).name() : String.valueOf(k));
         this.keys.add(String.valueOf(k));
      }
   }

   @Override
   protected Map<String, String> get(Map<String, String> storedValue) {
      Map<String, String> result = new LinkedHashMap<String, String>();
      if (storedValue != null) {
         for (Map.Entry<String, String> e : storedValue.entrySet()) {
            if (keys.contains(e.getKey())) {
               result.put(e.getKey(), e.getValue());
            }
         }
      }
      return result;
   }
}
