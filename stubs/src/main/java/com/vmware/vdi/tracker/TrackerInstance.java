// Stand-in for the product's cluster tracker (no registry serves it): named in-memory objects of name/value attributes.
package com.vmware.vdi.tracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TrackerInstance {
   private final String name;
   private final Map<String, TrackerObject> objects = new ConcurrentHashMap<>();

   public TrackerInstance(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public TrackerObject getTrackerObject(String objectName) {
      return objects.get(objectName);
   }

   /**
    * The object as it stands now; this store is always current, so a refresh reads the same.
    */
   public TrackerObject getTrackerObject(String objectName, boolean refresh) {
      return objects.get(objectName);
   }

   public Collection<TrackerObject> getTrackerObjects() {
      return new ArrayList<>(objects.values());
   }

   public void addTrackerObject(TrackerObject object, boolean replicate) throws AddException {
      if (objects.putIfAbsent(object.getName(), object) != null) {
         throw new AddException("Tracker object already exists: " + object.getName());
      }
   }

   /**
    * What a host publishes in this tracker (the hosts do not run beside this stand-in, so a test
    * plays their report): the object of that name, with these attributes, takes the place of the
    * one published before.
    */
   public void report(String objectName, Map<String, ?> attributes) {
      objects.put(objectName, new TrackerObject(objectName, attributes));
   }

   /** What a service of this server publishes as the whole tracker: these objects, and no others. */
   void publish(Map<String, Map<String, ?>> published) {
      objects.keySet().retainAll(published.keySet());
      published.forEach(this::report);
   }

   public void removeTrackerObject(String objectName) throws RemoveException {
      if (objects.remove(objectName) == null) {
         throw new RemoveException("Tracker object not found: " + objectName);
      }
   }
}
