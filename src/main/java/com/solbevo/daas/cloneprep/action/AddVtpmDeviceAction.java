package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.workflowengine.Task;
import com.solbevo.vim25hic.VirtualDeviceConfigSpec;
import com.solbevo.vim25hic.VirtualDeviceConfigSpecOperation;
import com.solbevo.vim25hic.VirtualMachineConfigSpec;
import com.solbevo.vim25hic.VirtualTPM;

/**
 * Action that modifies the VM's config spec by adding vTPM.
 */
public class AddVtpmDeviceAction extends VcAction {

   /**
    * Carries the clone's moid. The constructor rejects null.
    */
   public static class ExecuteParam implements ActionInParam {
      private final String cloneMoid;

      /**
       * AddVtpmDeviceAction parameters
       *
       * @param cloneMoid the clonemoid
       */
      public ExecuteParam(String cloneMoid) {
         Assert.notNull(cloneMoid, "NULL vm moid passed.");
         this.cloneMoid = cloneMoid;
      }

      public String getCloneMoId() {
         return this.cloneMoid;
      }
   }

   private static final CPLogger logger = new CPLogger(AddVtpmDeviceAction.class);
   private String cloneMoid;

   /**
    * This action counts as 5 shares.
    */
   public AddVtpmDeviceAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
      super(parentTask, vcConnection, rpMoid);
      mSharesNum = 5;
   }

   /**
    * Execute the action that creates the vTPM device in the clone's run config.
    *
    * @param actionParams the clonemoid
    */
   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(
            actionParams instanceof ExecuteParam,
            "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
      ExecuteParam inParam = (ExecuteParam) actionParams;

      Assert.notNull(inParam.getCloneMoId(), "NULL VM passed for AddVtpmDeviceAction");
      cloneMoid = inParam.getCloneMoId();

      // Create vTPM device spec
      VirtualDeviceConfigSpec vTPMConfigSpec = new VirtualDeviceConfigSpec();
      // A single ADD of a default VirtualTPM with no fields set. It is the only change in the
      // reconfig spec.
      vTPMConfigSpec.setOperation(VirtualDeviceConfigSpecOperation.ADD);

      VirtualTPM vTPM = new VirtualTPM();
      vTPMConfigSpec.setDevice(vTPM);

      // Update clone's VM config spec with vTPM device to be added
      VirtualMachineConfigSpec vmReconfigSpec = new VirtualMachineConfigSpec();
      vmReconfigSpec.getDeviceChange().add(vTPMConfigSpec);

      // Update the clone's runtime configuration with vTPM
      vcConnection.reconfigVm(cloneMoid, vmReconfigSpec, vcCallback);
   }
}
