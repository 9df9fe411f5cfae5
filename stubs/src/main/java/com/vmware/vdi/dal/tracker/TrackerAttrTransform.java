// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.tracker;

import com.vmware.vdi.tracker.TrackerObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads one attribute of a tracker object as a value of the given kind.
 */
public abstract class TrackerAttrTransform<T> {
   public abstract T read(TrackerObject object, String attrName);

   public static final TrackerAttrTransform<String> STRING = new TrackerAttrTransform<String>() {
      @Override
      public String read(TrackerObject object, String attrName) {
         return object.getString(attrName);
      }
   };

   public static final TrackerAttrTransform<Integer> INT = new TrackerAttrTransform<Integer>() {
      @Override
      public Integer read(TrackerObject object, String attrName) {
         return object.getInteger(attrName);
      }
   };

   public static final TrackerAttrTransform<Long> LONG = new TrackerAttrTransform<Long>() {
      @Override
      public Long read(TrackerObject object, String attrName) {
         return object.getLong(attrName);
      }
   };

   public static final TrackerAttrTransform<List<String>> STRING_LIST = new TrackerAttrTransform<List<String>>() {
      @Override
      public List<String> read(TrackerObject object, String attrName) {
         List<String> values = object.getStringList(attrName);
         return values == null ? new ArrayList<String>() : new ArrayList<String>(values);
      }
   };

   public static final TrackerAttrTransform<Set<String>> STRING_SET = new TrackerAttrTransform<Set<String>>() {
      @Override
      public Set<String> read(TrackerObject object, String attrName) {
         List<String> values = object.getStringList(attrName);
         return values == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(values);
      }
   };

   /** Name-value pairs as a map from name to value. */
   public static final TrackerAttrTransform<Map<String, String>> MAP = new TrackerAttrTransform<Map<String, String>>() {
      @Override
      public Map<String, String> read(TrackerObject object, String attrName) {
         Map<String, String> map = new LinkedHashMap<String, String>();
         List<TrackerObject.NVP> pairs = object.getNVPList(attrName);
         if (pairs != null) {
            for (TrackerObject.NVP nvp : pairs) {
               map.put(nvp.name, nvp.value);
            }
         }
         return map;
      }
   };

   /** The first name-value pair of the attribute. */
   public static final TrackerAttrTransform<TrackerObject.NVP> NVP = new TrackerAttrTransform<TrackerObject.NVP>() {
      @Override
      public TrackerObject.NVP read(TrackerObject object, String attrName) {
         List<TrackerObject.NVP> pairs = object.getNVPList(attrName);
         return pairs == null || pairs.isEmpty() ? null : pairs.get(0);
      }
   };
}
