// Stand-in for the VC server's vim API data type (no registry serves it): written from its callers.
package com.vmware.vim25;

public class VirtualDevice {
   private Description deviceInfo;
   private VirtualDeviceBackingInfo backing;

   public Description getDeviceInfo() {
      return deviceInfo;
   }

   public void setDeviceInfo(Description deviceInfo) {
      this.deviceInfo = deviceInfo;
   }

   public VirtualDeviceBackingInfo getBacking() {
      return backing;
   }

   public void setBacking(VirtualDeviceBackingInfo backing) {
      this.backing = backing;
   }
}
