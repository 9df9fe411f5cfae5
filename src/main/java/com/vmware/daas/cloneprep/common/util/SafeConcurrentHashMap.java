/*
 * Wraps get, containsKey, put and remove so null keys and values never reach ConcurrentHashMap,
 * which rejects them with NullPointerException.
 */
package com.vmware.daas.cloneprep.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A ConcurrentHashMap that takes null keys and values: a null key finds nothing, putting a null
 * value removes the key.
 */
public class SafeConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {
   private static final long serialVersionUID = 1L;

   @Override
   public V get(final Object key) {
      return key == null ? null : super.get(key);
   }

   @Override
   public boolean containsKey(final Object key) {
      return key != null && super.containsKey(key);
   }

   @Override
   public V put(final K key, final V value) {
      if (key == null) {
         // A null key stores nothing and returns null.
         return null;
      }
      // A null value removes the key and returns the old value, e.g. put("a", null) clears "a".
      return value == null ? super.remove(key) : super.put(key, value);
   }

   @Override
   public V remove(final Object key) {
      return key == null ? null : super.remove(key);
   }
}
