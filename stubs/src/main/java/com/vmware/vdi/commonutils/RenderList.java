// Stand-in for the product's common utilities (no registry serves it): written from its callers.
package com.vmware.vdi.commonutils;

import java.util.List;

/** A list stored as one comma-separated string. */
public class RenderList {

   public static String stringFromList(List<String> list) {
      return String.join(",", list);
   }

   public static String[] stringToArray(String text) {
      if (text == null || text.isEmpty()) {
         return new String[0];
      }
      return text.split(",");
   }
}
