// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class VirtualEthernetCardDistributedVirtualPortBackingInfo extends VirtualDeviceBackingInfo {

   protected DistributedVirtualSwitchPortConnection port;

   public DistributedVirtualSwitchPortConnection getPort() {
      return port;
   }

   public void setPort(DistributedVirtualSwitchPortConnection value) {
      this.port = value;
   }
}
