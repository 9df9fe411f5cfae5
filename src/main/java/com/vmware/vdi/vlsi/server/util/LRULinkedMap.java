/*
 * Bounds a shared cache by entry count. Access ordering and the eviction hook together make the
 * map discard the entry touched longest ago whenever an insert takes it past the limit.
 */
package com.vmware.vdi.vlsi.server.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most maxEntries entries and drops the least recently used one when a put
 * goes beyond that. get and put lock the map, since a get reorders it and the id caches that use
 * it are shared by all request threads.
 */
public class LRULinkedMap<K, V> extends LinkedHashMap<K, V> {
   private static final long serialVersionUID = 1L;

   private final int maxEntries;

   public LRULinkedMap(int maxEntries) {
      // The true flag selects access order, so a get, or a put of an existing key, moves that
      // entry to the newest end; 16 and 0.75 are HashMap's usual starting capacity and load
      // factor.
      super(16, 0.75f, true);
      this.maxEntries = maxEntries;
   }

   @Override
   public synchronized V get(Object key) {
      return super.get(key);
   }

   @Override
   public synchronized V put(K key, V value) {
      return super.put(key, value);
   }

   @Override
   protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
      // LinkedHashMap asks this after each insert. With maxEntries 2, the sequence put a, put b,
      // get a, put c gives size 3, so b, now the eldest, is dropped and a and c remain.
      // Overwriting a key keeps the size the same and evicts nothing; a limit of 0 drops each new
      // entry at once.
      return size() > maxEntries;
   }
}
