/*
 * Holds an immutable snapshot of one cluster's CPU and memory totals, usage and reservations. The
 * two effective-utilization getters each add the reservation to the usage and pass the pair to
 * utilization for a percentage.
 */
package com.vmware.daas.cloneprep.calc;

/**
 * A cluster's resource use: what its available hosts offer and use, plus what the cluster keeps
 * reserved. Utilization is in percent, reservations counted as used.
 */
public class Metric {
   private final String clusterMoid;
   private final long cpuTotalMhz;
   private final long memTotalMB;
   private final long cpuUsedMhz;
   private final long memUsedMB;
   private final int cpuReservationMhz;
   private final int memReservationMB;
   private final boolean recentEdrsScaleOutEvent;
   /**
    * Read only by toString.
    */
   private final int availableHosts;

   public Metric(final String clusterMoid, final long cpuTotalMhz, final long memTotalMB, final long cpuUsedMhz,
                 final long memUsedMB, final int cpuReservationMhz, final int memReservationMB,
                 final boolean recentEdrsScaleOutEvent, final int availableHosts) {
      this.clusterMoid = clusterMoid;
      this.cpuTotalMhz = cpuTotalMhz;
      this.memTotalMB = memTotalMB;
      this.cpuUsedMhz = cpuUsedMhz;
      this.memUsedMB = memUsedMB;
      this.cpuReservationMhz = cpuReservationMhz;
      this.memReservationMB = memReservationMB;
      this.recentEdrsScaleOutEvent = recentEdrsScaleOutEvent;
      this.availableHosts = availableHosts;
   }

   public String getClusterMoid() {
      return clusterMoid;
   }

   public double getEffectiveCpuUtilization() {
      // Example: 600 MHz used plus 200 MHz reserved out of 1000 MHz gives 80.0.
      return utilization(cpuUsedMhz + cpuReservationMhz, cpuTotalMhz);
   }

   public double getEffectiveMemUtilization() {
      return utilization(memUsedMB + memReservationMB, memTotalMB);
   }

   public boolean hasRecentEdrsScaleOutEvent() {
      return recentEdrsScaleOutEvent;
   }

   /**
    * A cluster with nothing available counts as fully used.
    */
   private static double utilization(final long used, final long total) {
      // Multiplying by 100.0 first makes the division floating point. The result is capped at 100,
      // so an over-reserved cluster reports 100.0, and a total of zero or less also gives 100.0.
      return total <= 0 ? 100.0 : Math.min(100.0, 100.0 * used / total);
   }

   @Override
   public String toString() {
      // Calls both utilization getters, so the printed percentages are worked out at print time.
      return "Metric[cluster=" + clusterMoid + ", cpu=" + getEffectiveCpuUtilization() + "%, mem="
            + getEffectiveMemUtilization() + "%, hosts=" + availableHosts + "]";
   }
}
