// Stand-in for the vapi tagging type (no registry serves it): written from its callers.
package com.vmware.cis.tagging;

public final class TagTypes {
   private TagTypes() {
   }

   public static class CreateSpec {
      private String categoryId;
      private String name;
      private String description;

      public String getCategoryId() {
         return categoryId;
      }

      public void setCategoryId(String categoryId) {
         this.categoryId = categoryId;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      /**
       * Stored but unreadable here, unlike the vapi spec's getDescription.
       */
      public void setDescription(String description) {
         this.description = description;
      }
   }
}
