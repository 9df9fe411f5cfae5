// Stand-in for the product's common utilities (no registry serves it): written from its callers.
package com.vmware.vdi.commonutils;

/** Shortens user names for logs. */
public class Truncate {
   private static final int SHOWN = 3;

   public static String truncateUserName(String userName) {
      if (userName == null || userName.length() <= SHOWN) {
         return userName;
      }
      return userName.substring(0, SHOWN) + "...";
   }
}
