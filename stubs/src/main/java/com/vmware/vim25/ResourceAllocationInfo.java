// Stand-in for the VC server's vim API data type (no registry serves it): written from its callers.
package com.vmware.vim25;

public class ResourceAllocationInfo {
   private Long reservation;

   public Long getReservation() {
      return reservation;
   }

   public void setReservation(Long reservation) {
      this.reservation = reservation;
   }
}
