// Stand-in for the product's cluster tracker (no registry serves it): named in-memory objects of name/value attributes.
package com.vmware.vdi.tracker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class TrackerManager {
   private static final TrackerManager INSTANCE = new TrackerManager();

   private final Map<String, TrackerInstance> instances = new ConcurrentHashMap<>();
   private final List<Function<String, Map<String, Map<String, ?>>>> monitors = new CopyOnWriteArrayList<>();

   public static TrackerManager getInstance() {
      return INSTANCE;
   }

   public List<String> getTrackerNames() {
      return new ArrayList<>(instances.keySet());
   }

   public TrackerInstance getTrackerInstance(String name) {
      TrackerInstance instance = instances.computeIfAbsent(name, TrackerInstance::new);
      for (Function<String, Map<String, Map<String, ?>>> monitor : monitors) {
         Map<String, Map<String, ?>> objects = monitor.apply(name);
         if (objects != null) {
            instance.publish(objects);
         }
      }
      return instance;
   }

   /**
    * A service of this connection server that publishes trackers: each time a tracker is looked up,
    * the objects the service computes for its name (null for a tracker it does not publish) are all
    * the objects of that tracker.
    */
   public void publish(Function<String, Map<String, Map<String, ?>>> monitor) {
      monitors.add(monitor);
   }

   /** The attributes of a published object, from names and values in turn; a null value is left out. */
   public static Map<String, ?> attributes(Object... namesAndValues) {
      Map<String, Object> attributes = new LinkedHashMap<>();
      for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
         if (namesAndValues[i + 1] != null) {
            attributes.put(namesAndValues[i].toString(), namesAndValues[i + 1]);
         }
      }
      return attributes;
   }
}
