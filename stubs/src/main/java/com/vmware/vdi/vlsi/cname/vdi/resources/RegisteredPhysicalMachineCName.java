// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.resources.RegisteredPhysicalMachine;
import com.vmware.vdi.vlsi.cname.CName;

public class RegisteredPhysicalMachineCName {
   public static class MachineBaseCName extends CName<RegisteredPhysicalMachine.MachineBase> {
      public final CName<String> description;
      public final CName<String> dnsName;
      public final CName<String> name;
      public final CName<String> operatingSystem;

      public MachineBaseCName() {
         this("");
      }

      public MachineBaseCName(String prefix) {
         super(prefix);
         this.description = new CName<>(child("description"));
         this.dnsName = new CName<>(child("dnsName"));
         this.name = new CName<>(child("name"));
         this.operatingSystem = new CName<>(child("operatingSystem"));
      }
   }

   public static class MessageSecurityDataCName extends CName<RegisteredPhysicalMachine.MessageSecurityData> {
      public final CName<Boolean> messageSecurityEnhancedModeSupported;
      public final CName<String> messageSecurityMode;

      public MessageSecurityDataCName() {
         this("");
      }

      public MessageSecurityDataCName(String prefix) {
         super(prefix);
         this.messageSecurityEnhancedModeSupported = new CName<>(child("messageSecurityEnhancedModeSupported"));
         this.messageSecurityMode = new CName<>(child("messageSecurityMode"));
      }
   }

   public static class RegisteredPhysicalMachineInfoCName extends CName<RegisteredPhysicalMachine.RegisteredPhysicalMachineInfo> {
      public final MachineBaseCName machineBase;
      public final MessageSecurityDataCName messageSecurityData;
      public final CName<String> refId;
      public final CName<String> status;

      public RegisteredPhysicalMachineInfoCName() {
         this("");
      }

      public RegisteredPhysicalMachineInfoCName(String prefix) {
         super(prefix);
         this.machineBase = new MachineBaseCName(child("machineBase"));
         this.messageSecurityData = new MessageSecurityDataCName(child("messageSecurityData"));
         this.refId = new CName<>(child("refId"));
         this.status = new CName<>(child("status"));
      }
   }
}
