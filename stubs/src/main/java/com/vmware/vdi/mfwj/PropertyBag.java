// Stand-in for the product's messaging framework (no registry serves it): messaging is a host; written from its callers.
package com.vmware.vdi.mfwj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The named values of a message, with the error code and text of a reply.
 */
public class PropertyBag {
   private final List<PropertyItem> items = new ArrayList<>();
   private int error;
   private String errorText;

   /** Adds a value; a name may repeat. */
   public void add(String name, String value) {
      items.add(new PropertyItem(name, value));
   }

   /** Replaces every value of the name with this one. */
   public void set(String name, String value) {
      items.removeIf(i -> i.isName(name));
      add(name, value);
   }

   public String get(String name, String defaultValue) {
      for (PropertyItem item : items) {
         if (item.isName(name)) {
            return item.getText();
         }
      }
      return defaultValue;
   }

   public int size() {
      return items.size();
   }

   public List<PropertyItem> getElements() {
      return items;
   }

   public void loadMap(Map<String, Object> map) {
      for (Map.Entry<String, Object> e : map.entrySet()) {
         set(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
      }
   }

   public Map<String, Object> toMap() {
      Map<String, Object> map = new LinkedHashMap<>();
      for (PropertyItem item : items) {
         map.put(item.getName(), item.getText());
      }
      return map;
   }

   public void setError(int error, String errorText) {
      this.error = error;
      this.errorText = errorText;
   }

   public int getError() {
      return error;
   }

   public String getErrorText() {
      return errorText;
   }

   public String formatError(int sendResult) {
      return "Message failed: send result " + sendResult + ", error " + error
            + (errorText == null ? "" : " (" + errorText + ")");
   }
}
