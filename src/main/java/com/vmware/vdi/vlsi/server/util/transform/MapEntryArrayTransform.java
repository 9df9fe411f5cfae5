/*
 * Read-only view that turns a stored string-keyed map into a MapEntry array through
 * Util.mapToMapEntryArray; this class has no write path.
 */
package com.vmware.vdi.vlsi.server.util.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractReadOnlySingleAttrTransform;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.util.Util;

import java.util.Map;

public class MapEntryArrayTransform<V> extends AbstractReadOnlySingleAttrTransform<MapEntry[], Map<String, V>> {
   
   public MapEntryArrayTransform(AttrDefn<Map<String, V>> storedAttr) {
      super(storedAttr);
   }

   @Override
   public MapEntry[] get(Map<String, V> storedValue) {
      return Util.mapToMapEntryArray(storedValue);
   }
   
}
