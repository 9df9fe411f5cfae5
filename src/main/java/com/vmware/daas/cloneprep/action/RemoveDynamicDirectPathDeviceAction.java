/*
 * Removes a VM's PCI passthrough device when that device has a dynamic DirectPath backing. Before
 * removing it, the device's label and allowed device ids are saved into the VM's extra config.
 * execute reads the VM from the connection. If the VM has no passthrough device, or no usable
 * dynamic backing, it reports success through vcCallback without calling vCenter. Otherwise one
 * reconfigure removes the device and writes both extra-config entries together. The completion
 * callback then receives the reconfigure result.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualPCIPassthrough;
import com.vmware.vim25hic.VirtualPCIPassthroughAllowedDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * This will remove the dynamic DirectPath Device from the VM.
 */
public class RemoveDynamicDirectPathDeviceAction extends VcAction {
   private static final CPLogger logger = new CPLogger(RemoveDynamicDirectPathDeviceAction.class);

   /**
    * Carries only the id of the VM to change; null is rejected.
    */
   public static class ExecuteParam implements ActionInParam {
      // VM to be modified
      private final String vmMoid;

      public ExecuteParam(String vmMoid) {
         Assert.notNull(vmMoid, "NULL vm moid passed.");

         this.vmMoid = vmMoid;
      }

      public String getVmMoId() {
         return vmMoid;
      }
   }

   /**
    * This action removes the Dynamic Directpath device from a CPVirtualMachine object.
    *
    * @param parentTask parent (super) task for this action
    * @param vcConnection VC connection
    * @param rpMoid resource pool id.
    */
   public RemoveDynamicDirectPathDeviceAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
      super(parentTask, vcConnection, rpMoid);
      // Share count passed to the VcAction base for this action.
      mSharesNum = 5;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
            "ActionInParam is of the wrong type: " + actionParams.getClass().getName());

      ExecuteParam inParam = (ExecuteParam) actionParams;
      Assert.notNull(inParam.getVmMoId(), "NULL VM passed for RemoveDynamicDirectPathDeviceAction");

      String vmMoid = inParam.getVmMoId();

      // A VM missing from the connection makes execute throw, rather than report through the
      // callback.
      CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(vmMoid);
      if (vm == null) {
         throw new CPException("Failed to retrieve VM. moid = " + vmMoid);
      }
      VirtualPCIPassthrough ptDevice = vm.getPassthruDevice();
      // With no passthrough device there is nothing to remove, so success is reported at once
      // without a vCenter task.
      if (ptDevice == null) {
         if (logger.isDebugEnabled()) {
            logger.debug("VM: {} does not have passthrough device. No reconfig is needed.", vmMoid);
         }
         // Simulate success
         vcCallback.invoke(VcTaskStatus.Success, null);
      } else if (vm.getDynamicBackingInfo() == null || vm.getDynamicBackingInfo().getCustomLabel() == null ||
                   vm.getDynamicBackingInfo().getAllowedDevice() == null ||
                   vm.getDynamicBackingInfo().getAllowedDevice().size() == 0) {
         // Reached when the backing info, its custom label or its allowed-device list is null, or
         // the list is empty; this is also reported as success without reconfiguring.
         if (logger.isDebugEnabled()) {
            logger.debug("VM: {} does not have Dynamic DirectPath device. No reconfig is needed.", vmMoid);
         }
         // Simulate success
         vcCallback.invoke(VcTaskStatus.Success, null);
      } else {
         // Save the dynamic backing information in the Extra config.
         List<OptionValue> extraConfig = new ArrayList<>();
         OptionValue deviceNameConfig = new OptionValue();
         deviceNameConfig.setKey(VcConstants.ExtraConfigKey.CP_MASTER_VM_DD_DEVICE_LABEL.toString());
         // The custom label is stored so the backing can be identified after the device is
         // removed.
         deviceNameConfig.setValue(vm.getDynamicBackingInfo().getCustomLabel());

         List<VirtualPCIPassthroughAllowedDevice> allowedDevices = vm.getDynamicBackingInfo().getAllowedDevice();
         // Each allowed device becomes "deviceId&vendorId", joined by commas; devices 1/2 and 3/4
         // give "1&2,3&4".
         StringJoiner uniqueDeviceIds = new StringJoiner(",");
         allowedDevices.forEach(allowedDevice ->
                                  uniqueDeviceIds.add(allowedDevice.getDeviceId() + "&" + allowedDevice.getVendorId()));
         OptionValue deviceIdConfig = new OptionValue();
         deviceIdConfig.setKey(VcConstants.ExtraConfigKey.CP_MASTER_VM_DD_DEVICE_IDS.toString());
         deviceIdConfig.setValue(uniqueDeviceIds.toString());

         extraConfig.add(deviceNameConfig);
         extraConfig.add(deviceIdConfig);

         VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
         // The device object is the VM's own passthrough device, so REMOVE targets the device
         // currently attached.
         spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
         spec.setDevice(ptDevice);
         // Device removal and extra config go in one spec, so both are applied by a single
         // reconfigure.
         VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
         reconfigSpec.getDeviceChange().add(spec);
         reconfigSpec.getExtraConfig().addAll(extraConfig);
         vcConnection.reconfigVm(vmMoid, reconfigSpec, vcCallback);
      }
   }
}
