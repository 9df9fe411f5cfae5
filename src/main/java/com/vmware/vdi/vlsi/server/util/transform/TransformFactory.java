/*
 * Builds MapEntry-list transforms that all share one static CustomTransform. That transform
 * converts a list of MapEntry objects to a string map and back through Util's array-based
 * converters.
 */
package com.vmware.vdi.vlsi.server.util.transform;

import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.util.Util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TransformFactory {

   public static LDAPAttrTransform.MapEntryTransform<List<MapEntry>> createMapEntryListTransform() {
      return new LDAPAttrTransform.MapEntryTransform<List<MapEntry>>(customTransform);
   }

   private static LDAPAttrTransform.MapEntryTransform.CustomTransform<List<MapEntry>> customTransform =
      new LDAPAttrTransform.MapEntryTransform.CustomTransform<List<MapEntry>>() {
      @Override
      public Map<String, String> convertToMap(List<MapEntry> values) {
         // The list is copied into an array because the Util converter takes arrays.
         // convertFromMap wraps the resulting array in a fixed-size list.
         return Util.mapEntryArrayToGenericMap(values.toArray(new MapEntry[values.size()]));
      }
      @Override
      public List<MapEntry> convertFromMap(Map<String, String> map) {
         return Arrays.asList(Util.mapToMapEntryArray(map));
      }
   };
}
