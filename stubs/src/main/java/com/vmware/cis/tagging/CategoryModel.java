// Stand-in for the vapi tagging type (no registry serves it): written from its callers.
package com.vmware.cis.tagging;

import java.util.Set;

public class CategoryModel {
   /** How many tags of the category one object may carry. */
   public enum Cardinality {
      /**
       * Only SINGLE exists in this stub; the vapi tagging model also has MULTIPLE.
       */
      SINGLE
   }

   private final String id;
   private final String name;
   private final Cardinality cardinality;
   private final Set<String> associableTypes;

   public CategoryModel(String id, String name, Cardinality cardinality, Set<String> associableTypes) {
      this.id = id;
      this.name = name;
      this.cardinality = cardinality;
      this.associableTypes = associableTypes;
   }

   public String getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public Cardinality getCardinality() {
      return cardinality;
   }

   public Set<String> getAssociableTypes() {
      return associableTypes;
   }
}
