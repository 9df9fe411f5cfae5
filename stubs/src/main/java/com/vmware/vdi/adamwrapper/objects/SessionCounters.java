// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

/**
 * Session counts of the pod, each with its high-water mark.
 */
public class SessionCounters {
   private final int[] counts;

   /**
    * The counts in this order: sessions, SVI, full VM, unmanaged, application, collaborative,
    * connected collaborative, concurrent users and named users; each followed by its high value.
    */
   public SessionCounters(int... counts) {
      this.counts = java.util.Arrays.copyOf(counts, 18);
   }

   public int getNumSessions() {
      return counts[0];
   }

   public int getNumSessionsHigh() {
      return counts[1];
   }

   public int getNumSviSessions() {
      return counts[2];
   }

   public int getNumSviSessionsHigh() {
      return counts[3];
   }

   public int getNumFullVmSessions() {
      return counts[4];
   }

   public int getNumFullVmSessionsHigh() {
      return counts[5];
   }

   public int getNumUnmanagedSessions() {
      return counts[6];
   }

   public int getNumUnmanagedSessionsHigh() {
      return counts[7];
   }

   public int getNumApplicationSessions() {
      return counts[8];
   }

   public int getNumApplicationSessionsHigh() {
      return counts[9];
   }

   public int getNumCollabSessions() {
      return counts[10];
   }

   public int getNumCollabSessionsHigh() {
      return counts[11];
   }

   public int getNumCollabConnectedSessions() {
      return counts[12];
   }

   public int getNumCollabConnectedSessionsHigh() {
      return counts[13];
   }

   public int getNumCCUCount() {
      return counts[14];
   }

   public int getNumCCUCountHigh() {
      return counts[15];
   }

   public int getNumNUCount() {
      return counts[16];
   }
}
