// Stand-in for the product's usage data (CEIP) service (no registry serves it): CEIP is a host; written from its callers.
package com.vmware.vdi.ceip.perf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Counts uses per key for the usage report. */
public class CountPerf<K> {
   private final Map<K, AtomicLong> counts = new ConcurrentHashMap<>();

   public void incrementCount(K key) {
      counts.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
   }
}
