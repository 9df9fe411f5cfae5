// Stand-in for the managed-object server framework's vmodl types (no registry serves it): written from its callers.
package com.vmware.vim.binding.vmodl;

/**
 * Name of a vmodl type, as a value: two names are equal when their text is.
 */
public class TypeName {
   private final String name;

   public TypeName(String name) {
      this.name = name;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof TypeName && name.equals(((TypeName) o).name);
   }

   @Override
   public int hashCode() {
      return name.hashCode();
   }

   @Override
   public String toString() {
      return name;
   }
}
