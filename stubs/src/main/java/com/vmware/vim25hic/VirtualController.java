// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class VirtualController extends VirtualDevice {

   protected int busNumber;

   public int getBusNumber() {
      return busNumber;
   }

   public void setBusNumber(int value) {
      this.busNumber = value;
   }
}
