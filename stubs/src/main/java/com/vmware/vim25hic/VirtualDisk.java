// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class VirtualDisk extends VirtualDevice {

   protected long capacityInKB;

   public long getCapacityInKB() {
      return capacityInKB;
   }

   public void setCapacityInKB(long value) {
      this.capacityInKB = value;
   }
}
