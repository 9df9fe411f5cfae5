// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.util.ChangeTrackingMap;
import com.vmware.vdi.dal.util.HashChangeTrackingMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One key of a map attribute. Writing puts (or, for null, removes) the key in a copy of the map
 * made by the factory. The callers name the map and value types in either order, so the type
 * parameters only label the transform.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class MapEntryTransform<A, B> extends AbstractTransform {
   public interface Factory<M> {
      M create();
   }

   private final AttrDefn mapAttr;
   private final String key;
   private final Object defaultValue;
   private final Factory<? extends Map> factory;

   public MapEntryTransform(AttrDefn<?> mapAttr, String key) {
      this(mapAttr, key, null, getChangeTrackingMapFactory());
   }

   public MapEntryTransform(AttrDefn<?> mapAttr, String key, Factory<? extends Map> factory) {
      this(mapAttr, key, null, factory);
   }

   public MapEntryTransform(AttrDefn<?> mapAttr, String key, Object defaultValue, Factory<? extends Map> factory) {
      super(mapAttr);
      this.mapAttr = mapAttr;
      this.key = key;
      this.defaultValue = defaultValue;
      this.factory = factory;
   }

   public static <K, V> Factory<ChangeTrackingMap<K, V>> getChangeTrackingMapFactory() {
      return HashChangeTrackingMap::new;
   }

   public static <K, V> Factory<Map<K, V>> getMapFactory() {
      return LinkedHashMap::new;
   }

   @Override
   public Object get(DALObjectStore.DALPartialObject po) {
      Map map = (Map) po.get(mapAttr);
      return map == null || !map.containsKey(key) ? defaultValue : map.get(key);
   }

   @Override
   public void set(DALObjectStore.DALPartialObject po, Object value) {
      Map stored = (Map) po.get(mapAttr);
      Map map = factory.create();
      if (stored != null) {
         map.putAll(stored);
      }
      if (value == null) {
         map.remove(key);
      } else {
         map.put(key, value);
      }
      po.set(mapAttr, map);
   }
}
