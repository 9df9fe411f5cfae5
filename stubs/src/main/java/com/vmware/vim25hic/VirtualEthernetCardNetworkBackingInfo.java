// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class VirtualEthernetCardNetworkBackingInfo extends VirtualDeviceBackingInfo {

   protected String deviceName;
   protected ManagedObjectReference network;

   public String getDeviceName() {
      return deviceName;
   }

   public void setDeviceName(String value) {
      this.deviceName = value;
   }

   public ManagedObjectReference getNetwork() {
      return network;
   }

   public void setNetwork(ManagedObjectReference value) {
      this.network = value;
   }
}
