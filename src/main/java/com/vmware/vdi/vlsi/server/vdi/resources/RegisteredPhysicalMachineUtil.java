/*
 * Ties ServerUtil to two RegisteredPhysicalMachine binding types, the register spec and the
 * machine info. Each gets one nested subclass whose constructor hands the matching class literal
 * to the superclass, and nothing else is added.
 */
package com.vmware.vdi.vlsi.server.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.resources.RegisteredPhysicalMachine;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the RegisteredPhysicalMachine data objects onto the directory through their entity definitions.
 */
public class RegisteredPhysicalMachineUtil {
   public static class RegisterSpecUtil extends ServerUtil<RegisteredPhysicalMachine.RegisterSpec> {
      public RegisterSpecUtil() {
         super(RegisteredPhysicalMachine.RegisterSpec.class);
      }
   }

   public static class RegisteredPhysicalMachineInfoUtil extends ServerUtil<RegisteredPhysicalMachine.RegisteredPhysicalMachineInfo> {
      public RegisteredPhysicalMachineInfoUtil() {
         super(RegisteredPhysicalMachine.RegisteredPhysicalMachineInfo.class);
      }
   }
}
