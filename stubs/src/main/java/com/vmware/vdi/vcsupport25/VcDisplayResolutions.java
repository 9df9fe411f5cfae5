// Stand-in for the product's VC support library (no registry serves it): written from its callers.
package com.vmware.vdi.vcsupport25;

/** The largest display resolution the video memory of a VM allows for its monitors. */
public class VcDisplayResolutions {
   private static final int[][] RESOLUTIONS = {
      {3840, 2160}, {2560, 1600}, {2560, 1440}, {1920, 1200}, {1920, 1080}, {1680, 1050}, {1600, 1200},
      {1440, 900}, {1280, 1024}, {1280, 800}, {1024, 768}, {800, 600}};
   private static final int BYTES_PER_PIXEL = 4;

   /** "WIDTHxHEIGHT" of the largest resolution that fits, or null when none does. */
   public static String findMaxResolution(int monitors, double videoMemoryMB) {
      double bytes = videoMemoryMB * 1024 * 1024;
      for (int[] r : RESOLUTIONS) {
         if ((double) r[0] * r[1] * BYTES_PER_PIXEL * Math.max(monitors, 1) <= bytes) {
            return r[0] + "x" + r[1];
         }
      }
      return null;
   }
}
