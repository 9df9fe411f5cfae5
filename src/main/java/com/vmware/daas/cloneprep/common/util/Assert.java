/*
 * Runtime checks of preconditions and invariants. Each check returns quietly when it holds and
 * otherwise calls fail, which always throws the unchecked CPAssertException.
 */
package com.vmware.daas.cloneprep.common.util;

import com.vmware.daas.cloneprep.common.CPAssertException;

import java.util.Collection;
import java.util.Map;

/**
 * Checks of the service's own invariants. A failed check throws CPAssertException.
 */
public final class Assert {

   private Assert() {
   }

   public static void that(final boolean condition) {
      that(condition, "Assertion failed");
   }

   public static void that(final boolean condition, final String message) {
      if (!condition) {
         fail(message);
      }
   }

   /**
    * The message may hold {} placeholders, filled with the arguments in order.
    */
   public static void that(final boolean condition, final String message, final Object... args) {
      // The message is built only on failure, so passing arguments costs nothing when the check
      // holds.
      if (!condition) {
         StringBuilder sb = new StringBuilder();
         int from = 0;
         for (Object arg : args) {
            // Fills placeholders left to right, e.g. "vm {} on {}" with "a" and "b" gives "vm a on
            // b"; extra arguments are dropped and unfilled placeholders stay as literal {}.
            int at = message.indexOf("{}", from);
            if (at < 0) {
               break;
            }
            sb.append(message, from, at).append(arg);
            from = at + 2;
         }
         // Appends the text after the last filled placeholder.
         fail(sb.append(message.substring(from)).toString());
      }
   }

   public static void notNull(final Object value, final String message) {
      if (value == null) {
         fail(message);
      }
   }

   public static void notNullOrEmpty(final String value, final String message) {
      // An empty string fails the same way as null.
      if (value == null || value.isEmpty()) {
         fail(message);
      }
   }

   public static void notNullOrEmpty(final Collection<?> value, final String message) {
      if (value == null || value.isEmpty()) {
         fail(message);
      }
   }

   public static void notNullOrEmpty(final Map<?, ?> value, final String message) {
      if (value == null || value.isEmpty()) {
         fail(message);
      }
   }

   public static void notNullOrEmpty(final Object[] value, final String message) {
      if (value == null || value.length == 0) {
         fail(message);
      }
   }

   /**
    * Never returns normally.
    */
   public static void fail(final String message) {
      throw new CPAssertException(message);
   }

   public static void fail(final String message, final Throwable cause) {
      throw new CPAssertException(message, cause);
   }
}
