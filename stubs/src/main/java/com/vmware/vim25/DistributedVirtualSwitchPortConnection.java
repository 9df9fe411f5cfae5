// Stand-in for the VC server's vim API data type (no registry serves it): written from its callers.
package com.vmware.vim25;

public class DistributedVirtualSwitchPortConnection {
   private String portgroupKey;

   public String getPortgroupKey() {
      return portgroupKey;
   }

   public void setPortgroupKey(String portgroupKey) {
      this.portgroupKey = portgroupKey;
   }
}
