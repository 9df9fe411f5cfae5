/*
 * Holds ServerUtil subclasses for eight Machine types: the details, names, state and summary
 * views, machine info, the register spec, ViewComposerData and VirtualCenterData. None adds fields
 * or methods. Each no-argument constructor binds its util to one type through the class literal,
 * which must match the type argument.
 */
package com.vmware.vdi.vlsi.server.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.resources.Machine;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the Machine data objects onto the directory through their entity definitions.
 */
public class MachineUtil {
   public static class MachineDetailsViewUtil extends ServerUtil<Machine.MachineDetailsView> {
      public MachineDetailsViewUtil() {
         super(Machine.MachineDetailsView.class);
      }
   }

   public static class MachineInfoUtil extends ServerUtil<Machine.MachineInfo> {
      public MachineInfoUtil() {
         super(Machine.MachineInfo.class);
      }
   }

   public static class MachineNamesViewUtil extends ServerUtil<Machine.MachineNamesView> {
      public MachineNamesViewUtil() {
         super(Machine.MachineNamesView.class);
      }
   }

   public static class MachineStateViewUtil extends ServerUtil<Machine.MachineStateView> {
      public MachineStateViewUtil() {
         super(Machine.MachineStateView.class);
      }
   }

   public static class MachineSummaryViewUtil extends ServerUtil<Machine.MachineSummaryView> {
      public MachineSummaryViewUtil() {
         super(Machine.MachineSummaryView.class);
      }
   }

   public static class RegisterSpecUtil extends ServerUtil<Machine.RegisterSpec> {
      public RegisterSpecUtil() {
         super(Machine.RegisterSpec.class);
      }
   }

   /**
    * Binds Machine's ViewComposerData. It should not be confused with the VirtualCenterData util
    * below or with the infrastructure VirtualCenter utils, which bind other types.
    */
   public static class ViewComposerDataUtil extends ServerUtil<Machine.ViewComposerData> {
      public ViewComposerDataUtil() {
         super(Machine.ViewComposerData.class);
      }
   }

   public static class VirtualCenterDataUtil extends ServerUtil<Machine.VirtualCenterData> {
      public VirtualCenterDataUtil() {
         super(Machine.VirtualCenterData.class);
      }
   }
}
