// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

/**
 * The public class extends DynamicData and also carries a memory field. This one has neither, so
 * callers can set only the six fields shown.
 */
public class VirtualMachineCloneSpec {

   protected VirtualMachineRelocateSpec location;
   protected boolean template;
   protected VirtualMachineConfigSpec config;
   protected CustomizationSpec customization;
   protected boolean powerOn;
   protected ManagedObjectReference snapshot;

   public VirtualMachineRelocateSpec getLocation() {
      return location;
   }

   public void setLocation(VirtualMachineRelocateSpec value) {
      this.location = value;
   }

   public boolean isTemplate() {
      return template;
   }

   public void setTemplate(boolean value) {
      this.template = value;
   }

   public VirtualMachineConfigSpec getConfig() {
      return config;
   }

   public void setConfig(VirtualMachineConfigSpec value) {
      this.config = value;
   }

   public CustomizationSpec getCustomization() {
      return customization;
   }

   public void setCustomization(CustomizationSpec value) {
      this.customization = value;
   }

   public boolean isPowerOn() {
      return powerOn;
   }

   public void setPowerOn(boolean value) {
      this.powerOn = value;
   }

   public ManagedObjectReference getSnapshot() {
      return snapshot;
   }

   public void setSnapshot(ManagedObjectReference value) {
      this.snapshot = value;
   }
}
