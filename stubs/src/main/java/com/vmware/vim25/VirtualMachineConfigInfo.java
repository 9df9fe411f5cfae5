// Stand-in for the VC server's vim API data type (no registry serves it): written from its callers.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineConfigInfo {
   private String version;
   private VirtualHardware hardware;
   private ResourceAllocationInfo memoryAllocation;
   private final List<OptionValue> extraConfig = new ArrayList<>();

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public VirtualHardware getHardware() {
      return hardware;
   }

   public void setHardware(VirtualHardware hardware) {
      this.hardware = hardware;
   }

   public ResourceAllocationInfo getMemoryAllocation() {
      return memoryAllocation;
   }

   public void setMemoryAllocation(ResourceAllocationInfo memoryAllocation) {
      this.memoryAllocation = memoryAllocation;
   }

   public List<OptionValue> getExtraConfig() {
      return extraConfig;
   }
}
