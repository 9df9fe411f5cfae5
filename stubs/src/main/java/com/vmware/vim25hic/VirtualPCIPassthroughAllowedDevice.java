// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class VirtualPCIPassthroughAllowedDevice implements java.io.Serializable {

   protected Integer vendorId;
   protected Integer deviceId;

   public Integer getVendorId() {
      return vendorId;
   }

   public void setVendorId(Integer value) {
      this.vendorId = value;
   }

   public Integer getDeviceId() {
      return deviceId;
   }

   public void setDeviceId(Integer value) {
      this.deviceId = value;
   }
}
