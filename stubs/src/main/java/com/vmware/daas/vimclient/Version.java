// Stand-in for the VC client library's version helper (no registry serves it): written from its callers.
package com.vmware.daas.vimclient;

import com.vmware.daas.cloneprep.common.CPUnsupportedVersionException;

import java.util.ArrayList;
import java.util.List;

/**
 * A dotted product version ("7.0.3") with its API version, compared part by part.
 */
public class Version implements Comparable<Version> {

   /**
    * Features that need a minimum server version.
    */
   public enum COMPAT {
      NONE(null),
      VC65(new Version(6, 5, 0)),
      VC66(new Version(6, 6, 0)),
      VC70(new Version(7, 0, 0));

      private final Version minVersion;

      COMPAT(Version minVersion) {
         this.minVersion = minVersion;
      }
   }

   public static final Version VERSION_6_5_0 = new Version(6, 5, 0);
   public static final Version VERSION_7_0_0 = new Version(7, 0, 0);
   public static final Version MIN_VERSION = new Version(6, 7, 0);

   protected final String version;
   protected final String apiVersion;
   private final List<Integer> versionParts;

   public Version(int major, int minor, int update) {
      this(major + "." + minor + "." + update, major + "." + minor + "." + update);
   }

   public Version(String inputVersion, String inputApiVersion) {
      this.version = inputVersion;
      this.apiVersion = inputApiVersion;
      this.versionParts = parse(inputVersion);
   }

   private static List<Integer> parse(String text) {
      List<Integer> parts = new ArrayList<>();
      if (text != null) {
         for (String part : text.trim().split("\\.")) {
            String digits = part.replaceAll("^(\\d*).*$", "$1");
            if (digits.isEmpty()) {
               break;
            }
            parts.add(Integer.valueOf(digits));
         }
      }
      return parts;
   }

   @Override
   public int compareTo(Version other) {
      int n = Math.max(versionParts.size(), other.versionParts.size());
      for (int i = 0; i < n; i++) {
         int a = i < versionParts.size() ? versionParts.get(i) : 0;
         int b = i < other.versionParts.size() ? other.versionParts.get(i) : 0;
         if (a != b) {
            return Integer.compare(a, b);
         }
      }
      return 0;
   }

   public boolean isLessThan(Version other) {
      return compareTo(other) < 0;
   }

   public boolean isCompatibleWith_6_5_0() {
      return compareTo(VERSION_6_5_0) >= 0;
   }

   public boolean isCompatibleWith_7_0_0() {
      return compareTo(VERSION_7_0_0) >= 0;
   }

   /**
    * The newest feature level this version reaches.
    */
   public COMPAT getMaxCompatVersion() {
      COMPAT max = COMPAT.NONE;
      for (COMPAT compat : COMPAT.values()) {
         if (isCompatible(compat)) {
            max = compat;
         }
      }
      return max;
   }

   public boolean isSupported() {
      return !isLessThan(MIN_VERSION);
   }

   public boolean isCompatible(COMPAT compat) {
      return compat == null || compat.minVersion == null || compareTo(compat.minVersion) >= 0;
   }

   /**
    * Servers of 7.0 and later form the third generation.
    */
   public boolean isGen3() {
      return isCompatibleWith_7_0_0();
   }

   public void validateVersionSupport() throws CPUnsupportedVersionException {
      if (!isSupported()) {
         throw new CPUnsupportedVersionException(MIN_VERSION, this);
      }
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof Version && compareTo((Version) o) == 0;
   }

   @Override
   public int hashCode() {
      int h = 0;
      for (int i = versionParts.size() - 1; i >= 0; i--) {
         if (h != 0 || versionParts.get(i) != 0) {
            h = 31 * h + versionParts.get(i);
         }
      }
      return h;
   }

   @Override
   public String toString() {
      return "Version: " + version + ", API Version: " + apiVersion;
   }
}
