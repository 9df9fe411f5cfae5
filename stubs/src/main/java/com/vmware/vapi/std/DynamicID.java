// Stand-in for the vapi standard type (no registry serves it): written from its callers.
package com.vmware.vapi.std;

import java.util.Objects;

/**
 * Names an object of any type, e.g. type "VirtualMachine" with id "vm-12".
 */
public class DynamicID {
   private final String type;
   private final String id;

   public DynamicID(String type, String id) {
      this.type = type;
      this.id = id;
   }

   public String getType() {
      return type;
   }

   public String getId() {
      return id;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof DynamicID d && Objects.equals(type, d.type) && Objects.equals(id, d.id);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, id);
   }

   @Override
   public String toString() {
      return type + ":" + id;
   }
}
