// Stand-in for the product's common utilities (no registry serves it): written from its callers.
package com.vmware.vdi.commonutils;

import java.util.concurrent.TimeUnit;

/** Elapsed times from the monotonic clock. */
public class TimeUtil {

   public enum Units {
      NANOSECONDS(TimeUnit.NANOSECONDS), MICROSECONDS(TimeUnit.MICROSECONDS), MILLISECONDS(TimeUnit.MILLISECONDS),
      SECONDS(TimeUnit.SECONDS);

      private final TimeUnit unit;

      Units(TimeUnit unit) {
         this.unit = unit;
      }
   }

   public static long getElapsedTimeMillis() {
      return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
   }

   public static long getPrecisionDurationStart() {
      return System.nanoTime();
   }

   public static long getPrecisionDuration(long start, Units units) {
      return units.unit.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS);
   }

   public static String getPrecisionDurationAsString(long start, Units units) {
      return getPrecisionDuration(start, units) + " " + units.name().toLowerCase();
   }
}
