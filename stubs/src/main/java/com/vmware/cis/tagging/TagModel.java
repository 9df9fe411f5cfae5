// Stand-in for the vapi tagging type (no registry serves it): written from its callers.
package com.vmware.cis.tagging;

public class TagModel {
   private final String id;
   private final String categoryId;
   private final String name;

   public TagModel(String id, String categoryId, String name) {
      this.id = id;
      this.categoryId = categoryId;
      this.name = name;
   }

   public String getId() {
      return id;
   }

   public String getCategoryId() {
      return categoryId;
   }

   public String getName() {
      return name;
   }
}
