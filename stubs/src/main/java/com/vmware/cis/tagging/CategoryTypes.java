// Stand-in for the vapi tagging type (no registry serves it): written from its callers.
package com.vmware.cis.tagging;

import java.util.Set;

public final class CategoryTypes {
   private CategoryTypes() {
   }

   public static class CreateSpec {
      private String name;
      private String description;
      private CategoryModel.Cardinality cardinality;
      private Set<String> associableTypes;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      /**
       * Stored but unreadable here; the vapi spec also offers getDescription.
       */
      public void setDescription(String description) {
         this.description = description;
      }

      public CategoryModel.Cardinality getCardinality() {
         return cardinality;
      }

      public void setCardinality(CategoryModel.Cardinality cardinality) {
         this.cardinality = cardinality;
      }

      public Set<String> getAssociableTypes() {
         return associableTypes;
      }

      public void setAssociableTypes(Set<String> associableTypes) {
         this.associableTypes = associableTypes;
      }
   }
}
