package com.solbevo.vdi.vlsi.server.util.transform;

import com.solbevo.vdi.dal.ldap.LDAPAttrTransform.MapEntryTransform;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform.MapEntryTransform.CustomTransform;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.util.Util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Factory for map entry transforms.
 */
public class TransformFactory {

  /**
   * Create Map Entry Transform for List of MapEntry Entities
   * @return MapEntryTransform for List of MapEntry entities.
   */
  public static MapEntryTransform<List<MapEntry>> createMapEntryListTransform() {
     // Every call wraps the same shared, field-less customTransform in a new MapEntryTransform.
     return new MapEntryTransform<>(customTransform);
  }

  /**
   * Custom Transform class to convert between List of MapEntries to Map.
   */
  private static CustomTransform<List<MapEntry>> customTransform = new CustomTransform<List<MapEntry>>() {

     @Override
     public Map<String, String> convertToMap(final List<MapEntry> values) {
        // The conversion goes through an array because the Util helpers work on arrays. A null
        // list throws NullPointerException here.
        return Util.mapEntryArrayToGenericMap(values.toArray(new MapEntry[values.size()]));
     }

     @Override
     public List<MapEntry> convertFromMap(final Map<String, String> map) {
        // Arrays.asList gives a fixed-size list backed by the array, so add or remove on the
        // result throws UnsupportedOperationException.
        return Arrays.asList(Util.mapToMapEntryArray(map));
     }
  };
}
