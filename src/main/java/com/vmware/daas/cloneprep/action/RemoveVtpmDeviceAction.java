/*
 * Reconfigures a VM to remove its virtual TPM device. execute resolves the moid through
 * vcConnection. If the VM has no vTPM, it reports Success to vcCallback at once. Otherwise it
 * submits a single REMOVE device change through reconfigVm, and the outcome arrives later through
 * the same callback. A VM that cannot be found is thrown as a CPException instead.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualTPM;

/**
 * Remove virtual trusted platform module (vTPM) device from VM.
 */
public class RemoveVtpmDeviceAction extends VcAction {
   private static final CPLogger logger = new CPLogger(RemoveVtpmDeviceAction.class);

   /**
    * Input for execute, carrying the target VM moid, which must be non-null at construction.
    */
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

   public RemoveVtpmDeviceAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
      super(parentTask, vcConnection, rpMoid);
      this.mSharesNum = 5;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      // A null input or a parameter of another type fails the assertion before any VC call.
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
                  "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
      ExecuteParam inParam = (ExecuteParam) actionParams;
      Assert.notNull(inParam.getVmMoId(), "NULL VM passed for RemoveVtpmDeviceAction");

      String vmMoid = inParam.getVmMoId();
      CPVirtualMachine vm = this.vcConnection.getVirtualMachineByMoid(vmMoid);
      // A null lookup ends execute with an exception, and the callback is not invoked.
      if(vm == null) {
         throw new CPException("Failed to retrieve VM. moid = " + vmMoid);
      }

      VirtualTPM vTPMDevice = vm.getVtpmDevice();
      // A VM without a vTPM counts as already done: Success with a null result and no reconfigure.
      if(vTPMDevice == null) {
         if(logger.isDebugEnabled()) {
            logger.debug("VM: " + vmMoid + " does not have vTPM device. No reconfig is needed.");
         }

         this.vcCallback.invoke(VcTaskStatus.Success, null);
         return;
      }

      VirtualDeviceConfigSpec vTPMConfigSpec = new VirtualDeviceConfigSpec();
      vTPMConfigSpec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
      // The device object comes from the VM itself so VC can identify which device to remove; the
      // spec carries only this one change.
      vTPMConfigSpec.setDevice(vTPMDevice);

      VirtualMachineConfigSpec vmReconfigSpec = new VirtualMachineConfigSpec();
      vmReconfigSpec.getDeviceChange().add(vTPMConfigSpec);

      this.vcConnection.reconfigVm(vmMoid, vmReconfigSpec, this.vcCallback);
   }
}
