/*
 * Name and description pairs, one for a tag category and one for a tag.
 */
package com.vmware.daas.cloneprep.service;

public class TaggingSpec {
   public static class CategorySpec {
      public String categoryDescription;
      public String categoryName;
   }
   public static class TagSpec {
      public String tagDescription;
      public String tagName;
   }
}
