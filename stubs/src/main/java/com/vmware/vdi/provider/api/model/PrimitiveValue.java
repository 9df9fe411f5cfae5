// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model;

public class PrimitiveValue implements FieldValue {
   private final String name;
   private final Object value;

   public PrimitiveValue(String name, Object value) {
      this.name = name;
      this.value = value;
   }

   @Override
   public String getName() {
      return name;
   }

   public Object getValue() {
      return value;
   }
}
