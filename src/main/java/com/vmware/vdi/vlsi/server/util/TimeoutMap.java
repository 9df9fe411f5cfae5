/*
 * Keeps values for a limited time and closes any that implement AutoCloseable when they leave.
 * Each instance made by create registers itself under a random id in a static registry. One daemon
 * timer shared by all instances walks that registry every minute and, holding each map's lock,
 * removes entries whose stored time is older than the timeout. Entry times come from TimeUtil
 * elapsed millis; they are set on put and, when updateOnAccess is true, refreshed on get. Callers
 * must close a map to clear it and drop it from the registry, since the registry otherwise keeps
 * it reachable.
 */
package com.vmware.vdi.vlsi.server.util;

import com.vmware.vdi.commonutils.TimeUtil;
import com.vmware.vdi.logger.Logger;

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

public class TimeoutMap<K, V> implements AutoCloseable
{
   private static final Logger log = Logger.getLogger(TimeoutMap.class);
   private static final long CLEANUP_RATE_MS = 1000 * 60;  // once a minute

   private static class Value<V>
   {
      V value;
      long time;

      private Value(V value)
      {
         this.value = value;
         time = TimeUtil.getElapsedTimeMillis();
      }
   }

   private static class CleanupTimer extends TimerTask
   {
      private static final Map<String, TimeoutMap<?, ?>> timeoutMaps = new ConcurrentHashMap<>();

      private <V> void processTimeoutMap(long currentTime, TimeoutMap<?, V> timeoutMap)
      {
         synchronized(timeoutMap) {
            // Only entries strictly older than currentTime minus timeoutMillis expire; with a 5
            // minute timeout and currentTime 1,000,000, an entry stamped below 700,000 is removed.
            long timeoutTime = currentTime - timeoutMap.timeoutMillis;
            Iterator<Value<V>> iter = timeoutMap.map.values().iterator();
            while(iter.hasNext()) {
               Value<V> v = iter.next();
               if (v.time < timeoutTime) {
                  // Removing through the iterator lets entries go while the values are being
                  // walked without a ConcurrentModificationException.
                  iter.remove();
                  TimeoutMap.close(v);
               }
            }            
         }
      }

      @Override
      public void run()
      {
         long currentTime = TimeUtil.getElapsedTimeMillis();
         for(TimeoutMap<?, ?> timeoutMap: timeoutMaps.values()) {
            processTimeoutMap(currentTime, timeoutMap);
         }
      }
   }

   /**
    * A daemon thread, so this timer alone does not keep the JVM alive; the first run comes one
    * minute after the class loads.
    */
   private static final Timer CLEANUP_TIMER = new Timer("ViewAPICleanupTimer", true);

   static {
      CLEANUP_TIMER.schedule(new CleanupTimer(), CLEANUP_RATE_MS, CLEANUP_RATE_MS);
   }

   private final String id = UUID.randomUUID().toString();
   private final Map<K, Value<V>> map = new HashMap<>();
   private final long timeoutMillis;
   private final boolean updateOnAccess;

   private TimeoutMap(int timeoutMinutes, boolean updateOnAccess) {
      // Minutes become milliseconds, so 30 gives 1,800,000.
      this.timeoutMillis = timeoutMinutes * 60 * 1000;
      this.updateOnAccess = updateOnAccess;
   }

   private static void close(Value<?> v)
   {
      if ((v != null) && (v.value instanceof AutoCloseable)) {
         try {
            ((AutoCloseable)v.value).close();
         } catch (Exception e) {
            log.debug("Failed to close object.", e);
         }
      }
   }

   public synchronized int size()
   {
      return map.size();
   }

   public synchronized boolean isEmpty()
   {
      return map.isEmpty();
   }

   public synchronized boolean containsKey(Object key)
   {
      return map.containsKey(key);
   }

   public synchronized V get(Object key)
   {
      Value<V> v = map.get(key);
      if (v == null) {
         return null;
      }
      if (updateOnAccess) {
         v.time = TimeUtil.getElapsedTimeMillis();
      }
      return v.value;
   }

   public synchronized void put(K key, V value)
   {
      Value<V> oldValue = map.put(key, new Value<V>(value));
      // This is a reference comparison: putting the same object again under its key leaves it
      // open, while a different object that replaces it is closed.
      if ((oldValue != null) && (oldValue.value != value)) {
         close(oldValue);
      }
   }

   public synchronized void remove(Object key)
   {
      // close ignores null, so removing an absent key does nothing.
      close(map.remove(key));
   }

   public synchronized void clear()
   {
      for(Value<V> v: map.values()) {
         close(v);
      }
      // Every value is closed before the map is emptied.
      map.clear();
   }

   public synchronized Set<K> keySet()
   {
      // This is a copy taken under this map's lock, not a live view.
      return Collections.unmodifiableSet(new HashSet<K>(map.keySet()));
   }

   @Override
   public synchronized void close()
   {
      clear();
      // Once the id is dropped, the cleanup timer no longer visits this map.
      CleanupTimer.timeoutMaps.remove(id);
   }

   /**
    * Creates a map whose entries are removed and closed by the cleanup timer once
    * their time is more than timeoutMinutes in the past.
    * @param timeoutMinutes entry lifetime in minutes
    * @param updateOnAccess whether get refreshes an entry's time
    * @return TimeoutMap which must be closed
    */
   public static <K, V> TimeoutMap<K, V> create(int timeoutMinutes, boolean updateOnAccess)
   {
      TimeoutMap<K, V> result = new TimeoutMap<K, V>(timeoutMinutes, updateOnAccess);
      CleanupTimer.timeoutMaps.put(result.id, result);
      return result;
   }
}
