// Stand-in for the VC server's vim API data type (no registry serves it): written from its callers.
package com.vmware.vim25;

public class VirtualEthernetCardDistributedVirtualPortBackingInfo extends VirtualDeviceBackingInfo {
   private DistributedVirtualSwitchPortConnection port;

   public DistributedVirtualSwitchPortConnection getPort() {
      return port;
   }

   public void setPort(DistributedVirtualSwitchPortConnection port) {
      this.port = port;
   }
}
