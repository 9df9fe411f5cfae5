// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper.util;

import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineVideoCard;

public class VCUtil {

   public static VirtualMachineVideoCard getVirtualMachineVideoCard(VirtualHardware hardware) {
      if (hardware == null || hardware.getDevice() == null) {
         return null;
      }
      for (VirtualDevice device : hardware.getDevice()) {
         if (device instanceof VirtualMachineVideoCard) {
            return (VirtualMachineVideoCard) device;
         }
      }
      return null;
   }

   /** The capacity of the hardware's virtual disks; the device model here has no disk devices. */
   public static long getTotalVirtualDiskSizeInBytes(VirtualHardware hardware) {
      return 0L;
   }
}
