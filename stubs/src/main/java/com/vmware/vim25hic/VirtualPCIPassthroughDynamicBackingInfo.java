// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends VirtualDeviceBackingInfo directly, whereas the vSphere API type extends
 * VirtualDeviceDeviceBackingInfo.
 */
public class VirtualPCIPassthroughDynamicBackingInfo extends VirtualDeviceBackingInfo {

   protected String deviceName;
   protected String customLabel;
   protected List<VirtualPCIPassthroughAllowedDevice> allowedDevice;

   public String getDeviceName() {
      return deviceName;
   }

   public void setDeviceName(String value) {
      this.deviceName = value;
   }

   public String getCustomLabel() {
      return customLabel;
   }

   public void setCustomLabel(String value) {
      this.customLabel = value;
   }

   public List<VirtualPCIPassthroughAllowedDevice> getAllowedDevice() {
      if (allowedDevice == null) {
         allowedDevice = new ArrayList<>();
      }
      return allowedDevice;
   }
}
