/*
 * Helpers that treat a null string as empty or blank.
 */
package com.vmware.daas.cloneprep.common.util;

public final class StringUtil {

   private StringUtil() {
   }

   public static boolean isNotBlank(final String s) {
      return s != null && !s.trim().isEmpty();
   }

   public static String nullToEmpty(final String s) {
      return s == null ? "" : s;
   }
}
