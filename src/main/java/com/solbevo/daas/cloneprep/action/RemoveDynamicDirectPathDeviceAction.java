/*
 * Removes a VM's PCI passthrough device with one reconfigure. In the same reconfigure it saves the
 * device's dynamic DirectPath custom label and its allowed device ids into two extra config keys.
 * If the VM has no passthrough device, or no dynamic backing with a label and at least one allowed
 * device, it reports success at once and sends no reconfigure. A VM that cannot be found in the
 * cache makes execute throw instead of using the callback.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;
import com.solbevo.vim25hic.OptionValue;
import com.solbevo.vim25hic.VirtualDeviceConfigSpec;
import com.solbevo.vim25hic.VirtualDeviceConfigSpecOperation;
import com.solbevo.vim25hic.VirtualMachineConfigSpec;
import com.solbevo.vim25hic.VirtualPCIPassthrough;
import com.solbevo.vim25hic.VirtualPCIPassthroughAllowedDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * It is to remove dynamic direct-path device. The device label and allowed device ids are kept in the VM's
 * extra config.
 */
public class RemoveDynamicDirectPathDeviceAction extends VcAction {

   private static final CPLogger logger = new CPLogger(RemoveDynamicDirectPathDeviceAction.class);

   public RemoveDynamicDirectPathDeviceAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
      super(parentTask, vcConnection, rpMoid);
      mSharesNum = 5;
   }

   public static class ExecuteParam implements ActionInParam {

      private final String vmMoid;

      public ExecuteParam(String vmMoid) {
         Assert.notNull(vmMoid, "NULL vm moid passed.");
         this.vmMoid = vmMoid;
      }

      public String getVmMoId() {
         return this.vmMoid;
      }

   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
            "ActionInParam is of the wrong type: " + actionParams.getClass().getName());

      ExecuteParam inParam = (ExecuteParam) actionParams;

      Assert.notNull(inParam.getVmMoId(), "NULL VM passed for RemoveDynamicDirectPathDeviceAction");
      String vmMoid = inParam.getVmMoId();
      CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(vmMoid);
      // A missing VM is thrown as CPException instead of being reported through vcCallback.
      if (vm == null) {
         throw new CPException("Failed to retrieve VM. moid = " + vmMoid);
      }
      VirtualPCIPassthrough ptDevice = vm.getPassthruDevice();
      if (ptDevice == null) {
         if (logger.isDebugEnabled()) {
            logger.debug("VM: {} does not have passthrough device. No reconfig is needed.", vmMoid);
         }
         // Nothing to remove: the action completes as successful without contacting the VM.
         vcCallback.invoke(VcTaskStatus.Success, null);
         return;
      }
      // All of these must hold to go on: a backing info, a custom label, and a non-empty allowed
      // device list. Any gap ends the action as a success.
      if (vm.getDynamicBackingInfo() == null || vm.getDynamicBackingInfo().getCustomLabel() == null
          || vm.getDynamicBackingInfo().getAllowedDevice() == null
          || vm.getDynamicBackingInfo().getAllowedDevice().size() == 0) {
         if (logger.isDebugEnabled()) {
            logger.debug("VM: {} does not have Dynamic DirectPath device. No reconfig is needed.", vmMoid);
         }
         vcCallback.invoke(VcTaskStatus.Success, null);
         return;
      }
      List<OptionValue> extraConfig = new ArrayList<>();
      OptionValue deviceNameConfig = new OptionValue();
      deviceNameConfig.setKey(VcConstants.ExtraConfigKey.CP_MASTER_VM_DD_DEVICE_LABEL.toString());
      deviceNameConfig.setValue(vm.getDynamicBackingInfo().getCustomLabel());
      List<VirtualPCIPassthroughAllowedDevice> allowedDevices =  vm.getDynamicBackingInfo().getAllowedDevice();
      // Each allowed device becomes "deviceId&vendorId", and the entries are joined by commas. Two
      // devices with ids 10 and 30 and vendors 20 and 40 give "10&20,30&40".
      StringJoiner uniqueDeviceIds = new StringJoiner(",");
      allowedDevices.forEach(allowedDevice -> uniqueDeviceIds.add(allowedDevice.getDeviceId() + "&" +
                                                                 allowedDevice.getVendorId()));
      OptionValue deviceIdConfig = new OptionValue();
      deviceIdConfig.setKey(VcConstants.ExtraConfigKey.CP_MASTER_VM_DD_DEVICE_IDS.toString());
      deviceIdConfig.setValue(uniqueDeviceIds.toString());
      extraConfig.add(deviceNameConfig);
      extraConfig.add(deviceIdConfig);
      // One REMOVE change for the passthrough device and the two extra config entries go in the
      // same spec, so removal and recording happen in a single reconfigure.
      VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
      spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
      spec.setDevice(ptDevice);
      VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
      reconfigSpec.getDeviceChange().add(spec);
      reconfigSpec.getExtraConfig().addAll(extraConfig);
      vcConnection.reconfigVm(vmMoid, reconfigSpec, vcCallback);
   }
}
