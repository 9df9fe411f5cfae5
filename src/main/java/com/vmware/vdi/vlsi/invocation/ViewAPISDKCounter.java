/*
 * Counts View API calls in one shared map keyed by (service, method) pairs, filled by each
 * invocation task. CountLogger reads the same map on a schedule and writes one debug line with
 * every pair's current count. Nothing shown here clears the map, so the counts keep growing for
 * the life of the process.
 */
package com.vmware.vdi.vlsi.invocation;

import com.vmware.vdi.logger.Logger;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.shibboleth.utilities.java.support.collection.Pair;

/**
 * Counter Class to capture counts of SDK consumption patterns.
 *
 */
public class ViewAPISDKCounter {

   private static final Logger LOGGER = Logger.getLogger(ViewAPISDKCounter.class);
   private static final ViewAPISDKCounter SINGLETON = new ViewAPISDKCounter();
   /**
    * Counts are kept in AtomicInteger values, so a pair already in the map can be incremented
    * without a lock.
    */
   private final Map<Pair<String, String>, AtomicInteger> countersMap
      = new ConcurrentHashMap<Pair<String, String>, AtomicInteger>();

   private ViewAPISDKCounter() {
   }

   public static ViewAPISDKCounter getInstance() {
      return SINGLETON;
   }

   public Map<Pair<String, String>, AtomicInteger> getCountersMap() {
      return countersMap;
   }

   /**
    * The first call for a pair stores a new count of 1. Later calls increment the stored count
    * atomically.
    */
   public final void incrementCounter(Pair<String,String> serviceMethodPair) {
      AtomicInteger countValue = countersMap.get(serviceMethodPair);
      if (countValue != null) {
         countValue.incrementAndGet();
      } else {
         countersMap.put(serviceMethodPair, new AtomicInteger(1));
      }
   }

   /**
    * The Count Logger implementation that logs the ViewAPI SDK usage.
    */
   public static final class CountLogger implements Runnable {
      private static final String PATTERN = "\\.|_";
      @Override
      public void run() {
         // The whole summary is built only when debug logging is on, so the map is not walked
         // otherwise.
         if (LOGGER.isDebugEnabled()) {
            ViewAPISDKCounter sdkCounter = ViewAPISDKCounter.getInstance();
            Set<Map.Entry<Pair<String, String>, AtomicInteger>> entrySet = sdkCounter.countersMap.entrySet();
            // If nothing has been counted, no line is logged at all.
            if (entrySet.isEmpty()) {
               return;
            }
            StringBuilder sb = new StringBuilder("ViewAPI SDK Request count logging - ");
            boolean first = true;
            for (Map.Entry<Pair<String, String>, AtomicInteger> entry : entrySet) {
               String serviceName = entry.getKey().getFirst();
               String methodName = entry.getKey().getSecond();
               int count = entry.getValue().get();
               // The separator goes before every entry except the first. An entry with a null
               // service or method still adds ", " but no text.
               if (first) {
                  first = false;
               } else {
                  sb.append(", ");
               }
               if (serviceName != null && methodName != null) {
                  sb.append(serviceName).append(":").append(methodName).append("=").append(count);
               }
            }
            LOGGER.debug(sb.toString());
         }
      }
   }
}
