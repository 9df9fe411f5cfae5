/*
 * Holds key/value pairs in a HashMap and drops each entry once it has gone unrefreshed for longer
 * than the timeout. When a value is dropped, replaced, removed or cleared and it implements
 * AutoCloseable, it is closed. Instances can only be built through create, which registers them in
 * a static registry. A shared daemon Timer sweeps every registered map once a minute. The sweep
 * locks each map on the same monitor as the synchronized instance methods. close empties the map
 * and takes it out of the registry.
 */
package com.solbevo.vdi.vlsi.server.util;

import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.logger.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple map that has timeout based cleanup process.
 */
public class TimeoutMap<K, V> implements AutoCloseable {

   private static final Logger log = Logger.getLogger(TimeoutMap.class);
   private static final long CLEANUP_RATE_MS = 60_000;

   /**
    * Pairs the stored value with the elapsed-time stamp from its put, or from its last get when
    * updateOnAccess is set.
    */
   private static class Value<V> {
      V value;
      long time;

      private Value(V value) {
         this.value = value;
         this.time = TimeUtil.getElapsedTimeMillis();
      }

   }

   private static class CleanupTimer extends TimerTask {
      /**
       * Registry of live maps keyed by their UUID; a ConcurrentHashMap lets create and close
       * change it while run iterates over it.
       */
      private static final Map<String, TimeoutMap<?, ?>> timeoutMaps = new ConcurrentHashMap<>();

      private <V> void processTimeoutMap(long currentTime, TimeoutMap<?, V> timeoutMap) {
         synchronized (timeoutMap) {
            // With a 5-minute timeout (300000 ms) and currentTime 1000000, timeoutTime is 700000:
            // an entry stamped 650000 is removed and closed, while one stamped exactly 700000 is
            // kept because the comparison is strict.
            long timeoutTime = currentTime - timeoutMap.timeoutMillis;
            Iterator<Value<V>> iter = timeoutMap.map.values().iterator();
            while (iter.hasNext()) {
               Value<V> v = iter.next();
               if (v.time < timeoutTime) {
                  iter.remove();
                  TimeoutMap.close(v);
               }
            }
         }
      }

      @Override
      public void run() {
         long currentTime = TimeUtil.getElapsedTimeMillis();

         for (TimeoutMap<?, ?> timeoutMap : timeoutMaps.values()) {
            processTimeoutMap(currentTime, timeoutMap);
         }
      }
   }

   /**
    * The true flag makes the timer thread a daemon. The first sweep runs one minute after class
    * load and then every minute, so an entry can outlive its timeout by up to about a minute.
    */
   private static final Timer cleanupTimer = new Timer("ViewAPICleanupTimer", true);
   static {
      cleanupTimer.schedule(new CleanupTimer(), CLEANUP_RATE_MS, CLEANUP_RATE_MS);
   }

   private final String id = UUID.randomUUID().toString(); // Used as key in cleanup timer.

   private final Map<K, Value<V>> map = new HashMap<>();

   private final long timeoutMillis;

   private final boolean updateOnAccess;

   private TimeoutMap(int timeoutMinutes, boolean updateOnAccess) {
      // Converts minutes to milliseconds in int arithmetic before storing the result as a long.
      this.timeoutMillis = timeoutMinutes * 60 * 1000;
      this.updateOnAccess = updateOnAccess;
   }

   /**
    * Accepts null so callers can pass map.remove results directly; close failures are logged at
    * debug level and swallowed.
    */
   private static void close(Value<?> v) {
      if (v != null && v.value instanceof AutoCloseable) {
         try {
            ((AutoCloseable) v.value).close();
         } catch (Exception e) {
            log.debug("Failed to close object.", e);
         }
      }
   }

   public synchronized int size() {
      return map.size();
   }

   public synchronized boolean isEmpty() {
      return map.isEmpty();
   }

   public synchronized boolean containsKey(Object key) {
      return map.containsKey(key);
   }

   public synchronized V get(Object key) {
      Value<V> v = map.get(key);
      if (v == null) {
         return null;
      } else {
         // Only get refreshes the stamp; containsKey, keySet and size leave it unchanged.
         if (updateOnAccess) {
            v.time = TimeUtil.getElapsedTimeMillis();
         }
         return v.value;
      }
   }

   public synchronized void put(K key, V value) {
      Value<V> oldValue = map.put(key, new Value<>(value));
      // Compares by reference, so putting the same object again refreshes its stamp without
      // closing it.
      if (oldValue != null && oldValue.value != value) {
         close(oldValue);
      }
   }

   public synchronized void remove(Object key) {
      close(map.remove(key));
   }

   public synchronized void clear() {
      for (Value<V> v : map.values()) {
         close(v);
      }
      map.clear();
   }

   public synchronized Set<K> keySet() {
      // A read-only snapshot copy taken under the lock.
      return Collections.unmodifiableSet(new HashSet<>(map.keySet()));
   }

   @Override
   public synchronized void close() {
      // Deregisters the map after clearing it; later puts still work but are never expired by the
      // timer.
      clear();
      CleanupTimer.timeoutMaps.remove(this.id);
   }

   /**
    * Registers the new map before returning it, so it takes part in the next sweep.
    */
   public static <K, V> TimeoutMap<K, V> create(int timeoutMinutes, boolean updateOnAccess) {
      TimeoutMap<K, V> result = new TimeoutMap<>(timeoutMinutes, updateOnAccess);
      CleanupTimer.timeoutMaps.put(result.id, result);
      return result;
   }
}
