// Stand-in for the VC server's vim API data type (no registry serves it): written from its callers.
package com.vmware.vim25;

import java.util.Objects;

/**
 * Reference to an object of the VC server: its type and its id there.
 */
public class ManagedObjectReference {
   private String type;
   private String value;

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof ManagedObjectReference && Objects.equals(type, ((ManagedObjectReference) o).type)
            && Objects.equals(value, ((ManagedObjectReference) o).value);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, value);
   }
}
