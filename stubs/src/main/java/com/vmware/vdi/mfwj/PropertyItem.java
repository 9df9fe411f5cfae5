// Stand-in for the product's messaging framework (no registry serves it): messaging is a host; written from its callers.
package com.vmware.vdi.mfwj;

/** One named value of a property bag. */
public class PropertyItem {
   private final String name;
   private final String text;

   public PropertyItem(String name, String text) {
      this.name = name;
      this.text = text;
   }

   public String getName() {
      return name;
   }

   public String getText() {
      return text;
   }

   public boolean isName(String other) {
      return name.equalsIgnoreCase(other);
   }
}
