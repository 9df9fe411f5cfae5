// Stand-in for the product's cluster tracker (no registry serves it): named in-memory objects of name/value attributes.
package com.vmware.vdi.tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TrackerManager {
   private static final TrackerManager INSTANCE = new TrackerManager();

   private final Map<String, TrackerInstance> instances = new ConcurrentHashMap<>();

   public static TrackerManager getInstance() {
      return INSTANCE;
   }

   public List<String> getTrackerNames() {
      return new ArrayList<>(instances.keySet());
   }

   public TrackerInstance getTrackerInstance(String name) {
      return instances.computeIfAbsent(name, TrackerInstance::new);
   }
}
