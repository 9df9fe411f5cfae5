// Stand-in for the VC server's vim API data type (no registry serves it): written from its callers.
package com.vmware.vim25;

public class VirtualEthernetCardOpaqueNetworkBackingInfo extends VirtualDeviceBackingInfo {
   private String opaqueNetworkId;

   public String getOpaqueNetworkId() {
      return opaqueNetworkId;
   }

   public void setOpaqueNetworkId(String opaqueNetworkId) {
      this.opaqueNetworkId = opaqueNetworkId;
   }
}
