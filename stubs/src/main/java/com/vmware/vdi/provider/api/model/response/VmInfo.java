// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.response;

import com.vmware.vdi.provider.api.enums.VmPowerState;

public class VmInfo {
   private final String pid;
   private final String name;
   private final VmPowerState powerState;

   public VmInfo(String pid, String name, VmPowerState powerState) {
      this.pid = pid;
      this.name = name;
      this.powerState = powerState;
   }

   public String getPid() {
      return pid;
   }

   public String getName() {
      return name;
   }

   public VmPowerState getPowerState() {
      return powerState;
   }

   @Override
   public String toString() {
      return "VmInfo[" + pid + ", " + name + ", " + powerState + "]";
   }
}
