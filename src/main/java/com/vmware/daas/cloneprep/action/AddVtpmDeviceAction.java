/*
 * Adds a virtual TPM device to a clone VM by sending reconfigVm one ADD device change. The outcome
 * is reported through the inherited vcCallback.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualTPM;

public class AddVtpmDeviceAction extends VcAction {
   private static final CPLogger logger = new CPLogger(AddVtpmDeviceAction.class);
   /**
    * Taken from ExecuteParam on each execute; it is the VM that the reconfigure targets.
    */
   private String cloneMoid;

   public static class ExecuteParam implements ActionInParam {
      private final String cloneMoid;

      public ExecuteParam(String cloneMoid) {
         Assert.notNull(cloneMoid, "NULL vm moid passed.");
         this.cloneMoid = cloneMoid;
      }

      public String getCloneMoId() {
         return this.cloneMoid;
      }
   }

   public AddVtpmDeviceAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
      super(parentTask, vcConnection, rpMoid);
      mSharesNum = 5;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
            "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
      ExecuteParam inParam = (ExecuteParam) actionParams;

      Assert.notNull(inParam.getCloneMoId(), "NULL VM passed for AddVtpmDeviceAction");
      this.cloneMoid = inParam.getCloneMoId();

      // The VirtualTPM is created with default settings; only the ADD operation and the device
      // type are set here.
      VirtualDeviceConfigSpec vTPMConfigSpec = new VirtualDeviceConfigSpec();
      vTPMConfigSpec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
      vTPMConfigSpec.setDevice(new VirtualTPM());

      VirtualMachineConfigSpec vmReconfigSpec = new VirtualMachineConfigSpec();
      vmReconfigSpec.getDeviceChange().add(vTPMConfigSpec);

      this.vcConnection.reconfigVm(this.cloneMoid, vmReconfigSpec, this.vcCallback);
   }
}
