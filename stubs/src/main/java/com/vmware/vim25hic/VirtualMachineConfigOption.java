// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * The public class extends DynamicData and also holds description, guestOSDefaultIndex,
 * capabilities and datastore, none of which this one has.
 */
public class VirtualMachineConfigOption {

   protected String version;
   protected List<GuestOsDescriptor> guestOSDescriptor;
   protected VirtualHardwareOption hardwareOptions;
   protected List<VirtualDevice> defaultDevice;

   public String getVersion() {
      return version;
   }

   public void setVersion(String value) {
      this.version = value;
   }

   public List<GuestOsDescriptor> getGuestOSDescriptor() {
      if (guestOSDescriptor == null) {
         guestOSDescriptor = new ArrayList<>();
      }
      return guestOSDescriptor;
   }

   public VirtualHardwareOption getHardwareOptions() {
      return hardwareOptions;
   }

   public void setHardwareOptions(VirtualHardwareOption value) {
      this.hardwareOptions = value;
   }

   public List<VirtualDevice> getDefaultDevice() {
      if (defaultDevice == null) {
         defaultDevice = new ArrayList<>();
      }
      return defaultDevice;
   }
}
