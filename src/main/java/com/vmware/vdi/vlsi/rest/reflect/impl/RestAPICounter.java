/*
 * Keeps one process-wide map of call counts, shared by all threads through a single instance;
 * counts only ever grow.
 */
package com.vmware.vdi.vlsi.rest.reflect.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.shibboleth.utilities.java.support.collection.Pair;

/**
 * Counts REST calls by (service, method).
 */
public class RestAPICounter {

   private static final RestAPICounter SINGLETON = new RestAPICounter();

   /**
    * ConcurrentHashMap with AtomicInteger values lets concurrent requests count without locks and
    * without losing updates.
    */
   private final Map<Pair<String, String>, AtomicInteger> restMap =
         new ConcurrentHashMap<Pair<String, String>, AtomicInteger>();

   private RestAPICounter() {
   }

   public static RestAPICounter getInstance() {
      return SINGLETON;
   }

   /**
    * The live map of counts.
    */
   public Map<Pair<String, String>, AtomicInteger> getRestMap() {
      return restMap;
   }

   public void incrementCounter(Pair<String, String> serviceMethodPair) {
      // computeIfAbsent creates a pair's counter at zero at most once, so the first call for a
      // pair leaves its count at 1.
      restMap.computeIfAbsent(serviceMethodPair, key -> new AtomicInteger()).incrementAndGet();
   }
}
