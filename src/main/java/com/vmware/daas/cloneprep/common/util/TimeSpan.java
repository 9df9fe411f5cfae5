/*
 * Holds a non-negative length of time as milliseconds and parses it from a number with an optional
 * unit. Values come only from the factories and valueOf, and getters convert back down to int.
 * Instances are immutable and compare equal by their millisecond count.
 */
package com.vmware.daas.cloneprep.common.util;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A length of time, written as a number and a unit: "500ms", "30s", "10m", "2h" or "1d". A bare
 * number is seconds.
 */
public final class TimeSpan {
   /**
    * Whole-text pattern: leading and trailing spaces are allowed, the digits may not carry a sign,
    * and the unit, if present, must be lowercase.
    */
   private static final Pattern FORMAT = Pattern.compile("\\s*(\\d+)\\s*(ms|s|m|h|d)?\\s*");

   private final long milliSeconds;

   private TimeSpan(final long milliSeconds) {
      this.milliSeconds = milliSeconds;
   }

   public static TimeSpan fromSeconds(final long seconds) {
      return new TimeSpan(TimeUnit.SECONDS.toMillis(seconds));
   }

   public static TimeSpan fromMinutes(final long minutes) {
      return new TimeSpan(TimeUnit.MINUTES.toMillis(minutes));
   }

   /**
    * @throws IllegalArgumentException if the text is not a time span
    */
   public static TimeSpan valueOf(final String text) {
      Matcher m = text == null ? null : FORMAT.matcher(text);
      if (m == null || !m.matches()) {
         throw new IllegalArgumentException("Invalid time span: " + text);
      }
      // A digit run too long for a long makes parseLong throw NumberFormatException, which is
      // itself an IllegalArgumentException.
      long n = Long.parseLong(m.group(1));
      // With no unit the text counts as seconds, so " 90 " gives 90000 ms.
      String unit = m.group(2) == null ? "s" : m.group(2);
      switch (unit) {
         case "ms":
            return new TimeSpan(n);
         case "m":
            return fromMinutes(n);
         case "h":
            // TimeUnit conversion saturates at Long.MAX_VALUE instead of wrapping when the hours
            // or days are huge.
            return new TimeSpan(TimeUnit.HOURS.toMillis(n));
         case "d":
            return new TimeSpan(TimeUnit.DAYS.toMillis(n));
         default:
            return fromSeconds(n);
      }
   }

   public int getMilliSeconds() {
      // Clamped so a long span reads as Integer.MAX_VALUE ms, about 24.8 days, instead of
      // wrapping.
      return (int) Math.min(Integer.MAX_VALUE, milliSeconds);
   }

   public int getSeconds() {
      return (int) TimeUnit.MILLISECONDS.toSeconds(milliSeconds);
   }

   public int getMinutes() {
      return (int) TimeUnit.MILLISECONDS.toMinutes(milliSeconds);
   }

   public boolean shorterThan(final TimeSpan other) {
      return milliSeconds < other.milliSeconds;
   }

   public boolean longerThan(final TimeSpan other) {
      return milliSeconds > other.milliSeconds;
   }

   @Override
   public boolean equals(final Object o) {
      return o instanceof TimeSpan && ((TimeSpan) o).milliSeconds == milliSeconds;
   }

   @Override
   public int hashCode() {
      return Long.hashCode(milliSeconds);
   }

   @Override
   public String toString() {
      // Whole seconds print with "s" and anything else with "ms": 1500 ms prints "1500ms", and 10
      // minutes prints "600s", not "10m".
      return milliSeconds % 1000 == 0 ? (milliSeconds / 1000) + "s" : milliSeconds + "ms";
   }
}
