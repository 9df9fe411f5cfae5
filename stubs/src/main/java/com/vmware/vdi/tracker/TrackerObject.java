// Stand-in for the product's cluster tracker (no registry serves it): named in-memory objects of name/value attributes.
package com.vmware.vdi.tracker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TrackerObject {
   private final String name;
   private final Map<String, Object> attributes = new ConcurrentHashMap<>();

   /** A name/value pair of a pair-list attribute. */
   public static class NVP {
      public String name;
      public String value;

      public NVP(String name, String value) {
         this.name = name;
         this.value = value;
      }
   }

   /** Collects changes to apply to the object together. */
   public class Updater {
      private final Map<String, Object> changes = new ConcurrentHashMap<>();

      public void setString(String attribute, String value) {
         changes.put(attribute, value);
      }

      public void pushUpdates() throws UpdateException {
         TrackerObject.this.pushUpdates(this);
      }
   }

   public TrackerObject(String name) {
      this.name = name;
   }

   /** An object as its host publishes it: each attribute a string, a list of strings or of NVPs. */
   TrackerObject(String name, Map<String, ?> attributes) {
      this.name = name;
      this.attributes.putAll(attributes);
   }

   public String getName() {
      return name;
   }

   public Updater getUpdater(boolean lock) {
      return new Updater();
   }

   public void pushUpdates(Updater updater) throws UpdateException {
      if (updater == null) {
         throw new UpdateException("No updates for tracker object " + name);
      }
      attributes.putAll(updater.changes);
   }

   public String getString(String attribute) {
      Object v = attributes.get(attribute);
      return v == null ? null : v.toString();
   }

   @SuppressWarnings("unchecked")
   public List<String> getStringList(String attribute) {
      Object v = attributes.get(attribute);
      return v instanceof List ? (List<String>) v : null;
   }

   public Integer getInteger(String attribute) {
      String v = getString(attribute);
      return v == null ? null : Integer.valueOf(v);
   }

   public Long getLong(String attribute) {
      String v = getString(attribute);
      return v == null ? null : Long.valueOf(v);
   }

   @SuppressWarnings("unchecked")
   public List<NVP> getNVPList(String attribute) {
      Object v = attributes.get(attribute);
      return v instanceof List ? (List<NVP>) v : null;
   }
}
