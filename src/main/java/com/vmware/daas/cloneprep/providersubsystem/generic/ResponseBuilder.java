/*
 * Converts a provider VM record into a clone-prep VmInfo. It copies the name, copies the pid as
 * moid, and maps the provider's power states onto ON, OFF, SUSPENDED or UNKNOWN.
 */
package com.vmware.daas.cloneprep.providersubsystem.generic;

import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.vdi.provider.api.enums.VmPowerState;

public class ResponseBuilder {

   public static VmInfo buildVmInfo(com.vmware.vdi.provider.api.model.response.VmInfo vmInfo) {
      VmInfo cpVmInfo = new VmInfo();
      cpVmInfo.name = vmInfo.getName();
      cpVmInfo.moid = vmInfo.getPid();
      cpVmInfo.powerState = getPowerState(vmInfo.getPowerState());
      return cpVmInfo;
   }

   private static VmInfo.PowerState getPowerState(VmPowerState powerState) {
      VmInfo.PowerState state;
      // Transitional states count as their target: STARTING maps to ON and STOPPING maps to OFF.
      // Any other state becomes UNKNOWN.
      switch (powerState) {
         case RUNNING:
         case STARTING:
            state = VmInfo.PowerState.ON;
            break;
         case STOPPED:
         case STOPPING:
            state = VmInfo.PowerState.OFF;
            break;
         case SUSPENDED:
            state = VmInfo.PowerState.SUSPENDED;
            break;
         default:
            state = VmInfo.PowerState.UNKNOWN;
            break;
      }

      return state;
   }
}
