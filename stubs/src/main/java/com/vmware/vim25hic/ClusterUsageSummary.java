// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class ClusterUsageSummary {

   protected int cpuReservationMhz;
   protected int memReservationMB;

   public int getCpuReservationMhz() {
      return cpuReservationMhz;
   }

   public void setCpuReservationMhz(int value) {
      this.cpuReservationMhz = value;
   }

   public int getMemReservationMB() {
      return memReservationMB;
   }

   public void setMemReservationMB(int value) {
      this.memReservationMB = value;
   }
}
