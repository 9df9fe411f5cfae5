/*
 * Keeps a process-wide tally of View API calls keyed by a (service, API) pair; invocation tasks
 * feed it through the singleton. CountLogger, scheduled by the SDK servlet, writes every pair with
 * its current count as one debug line. It does nothing when debug logging is off or when nothing
 * has been counted yet.
 */
package com.solbevo.vdi.vlsi.invocation;

import com.solbevo.vdi.logger.Logger;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.shibboleth.utilities.java.support.collection.Pair;

public class ViewAPISDKCounter {

   private static final Logger LOGGER = Logger.getLogger(ViewAPISDKCounter.class);
   private static final ViewAPISDKCounter SINGLETON = new ViewAPISDKCounter();
   
   /**
    * Concurrent map because tasks increment it from request threads while CountLogger iterates it
    * on its own thread.
    */
   private final Map<Pair<String, String>, AtomicInteger> countersMap;
   
   private ViewAPISDKCounter() {
      countersMap = new ConcurrentHashMap<Pair<String, String>, AtomicInteger>();
   }
   
   public static ViewAPISDKCounter getInstance() {
      return SINGLETON;
   }
   
   public Map<Pair<String, String>, AtomicInteger> getCountersMap() {
      return countersMap;
   }
   
   /**
    * Increments an existing counter in place. The first call for a given pair stores a new counter
    * that starts at 1.
    */
   public final void incrementCounter(final Pair<String, String> serviceMethodPair) {
      final AtomicInteger countValue = countersMap.get(serviceMethodPair);
      if (countValue != null) {
         countValue.incrementAndGet();
      } else {
         countersMap.put(serviceMethodPair, new AtomicInteger(1));
      }
   }

   public static final class CountLogger implements Runnable {
      private static final String PATTERN = "\\.|_";
            
      @Override
      public void run() {
         if (LOGGER.isDebugEnabled()) {
            final ViewAPISDKCounter sdkCounter = ViewAPISDKCounter.getInstance();
            final Set<Map.Entry<Pair<String, String>, AtomicInteger>> entrySet =
                                                            sdkCounter.countersMap.entrySet();

            if (entrySet.isEmpty()) {
                  return;
            }
            
            final StringBuilder sb 
               = new StringBuilder("ViewAPI SDK Request count logging - ");
            boolean first = true;
            
            // Produces output such as "ViewAPI SDK Request count logging - Svc:Get=3, Svc:List=1".
            // The separator is added before every entry except the first.
            for (Map.Entry<Pair<String, String>, AtomicInteger> entry : entrySet) {
               final String serviceName = entry.getKey().getFirst();
               final String methodName = entry.getKey().getSecond();
               final int count = entry.getValue().get();
               if (first) {
                  first = false;
               } else {
                  sb.append(", ");
               }
               
               // An entry with a null service or method appends no text of its own.
               if (serviceName != null && methodName != null) {
                  sb.append(serviceName).append(":")
                  .append(methodName).append("=").append(count);
               }
            }
            LOGGER.debug(sb.toString());
         }
      }
      
   }
}
