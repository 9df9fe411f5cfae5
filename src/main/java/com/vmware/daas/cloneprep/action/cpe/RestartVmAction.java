/*
 * Restarts one clone VM through the provider connection and reports the outcome through the
 * inherited provider callback. When checkPowerState is set, execute first reads the VmInfo passed
 * in an ExecuteParam and reports a failure instead of restarting if that VM is OFF. On Nutanix
 * Prism connections a second restart follows after a 3 second pause. That second call carries no
 * callback, so only the first restart's result reaches the callback.
 */
package com.vmware.daas.cloneprep.action.cpe;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.model.cpe.ProviderType;
import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

public class RestartVmAction extends CpeAction {
   private static final CPLogger logger = new CPLogger(RestartVmAction.class);

   final ClonePowerSpec powerSpec;
   final int cloneIndex;
   private final boolean checkPowerState;
   private final boolean isAcpiOperation;
   /**
    * Pause between the first and second restart on ACPI providers; 3 seconds becomes a 3000 ms
    * sleep.
    */
   private static final int ACPI_OPERATION_DELAY_SEC = 3;
   /**
    * Carries the VM state the caller already holds, so execute can check the power state without
    * querying the provider.
    */
   public static class ExecuteParam implements ActionInParam {
      private final VmInfo vmInfo;
      public ExecuteParam(VmInfo vmInfo) {
         this.vmInfo = vmInfo;
      }
      public VmInfo getVmInfo() {
         return vmInfo;
      }
   }

   public RestartVmAction(Task parentTask,
                          IProviderConnection providerConnection,
                          ClonePowerSpec powerSpec,
                          int cloneIndex,
                          boolean checkPowerState) {
      super(parentTask, providerConnection);
      this.powerSpec = powerSpec;
      this.cloneIndex = cloneIndex;
      logger.debug("Creating a new RestartVmAction for Task {}", parentTask);

      this.checkPowerState = checkPowerState;
      // The share count comes from the restart entry of cpeActionShares.
      this.mSharesNum = cpeActionShares.getRestartVmShares();
      // Prism restarts through ACPI, so a second restart is issued after a short delay
      if (providerConnection.getProviderConnectionSpec().providerType ==
       ProviderType.Nutanix_Prism) {
         this.isAcpiOperation = true;
      } else {
         this.isAcpiOperation = false;
      }
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      // A canceled action must not reach the provider, so execution is asserted to start only on a
      // non-canceled action.
      Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled,
       "Executing a canceled action.");
      logger.debug("Executing action {}", this);

      if (checkPowerState) {
         VmInfo vmInfo = null;
         // Any other parameter type goes to Assert.fail. Only an ExecuteParam holding a non-null
         // VmInfo whose state is OFF stops the restart; a null VmInfo lets it proceed.
         if (actionParams instanceof ExecuteParam) {
            ExecuteParam param = (ExecuteParam) actionParams;
            vmInfo = param.getVmInfo();
         } else {
            Assert.fail("Invalid ActionInParam for Restart: " + actionParams);
         }
         if (vmInfo != null && VmInfo.PowerState.OFF.equals(vmInfo.powerState)) {
            // VM is off, cannot restart
            logger.error("VM: {} is powered off. Cannot restart VM.", vmInfo.name);
            // The failure goes through the same callback as provider failures, so the action
            // completes on the usual path; the return keeps the restart from being issued.
            providerCallback.onFailure(ProviderTaskStatus.Error,
             new CPException("Cannot restart a powered off VM."));
            return;
         }
      }
      providerConnection.restartVM(powerSpec, cloneIndex, providerCallback);
      if (isAcpiOperation) {
         logger.debug("ACPI reboot initiated for VM. Waiting {} seconds before trying 2nd reboot."
             , ACPI_OPERATION_DELAY_SEC);
         try {
            // Multiplying by 1000L keeps the product a long, so 3 seconds becomes 3000 ms.
            Thread.sleep(ACPI_OPERATION_DELAY_SEC * 1000L);
         } catch (InterruptedException e) {
            // The second restart is still issued after an interruption; only the pause is cut
            // short.
            logger.warn("Thread interrupted while waiting for ACPI operation. Continuing with normal"
                + " reboot.");
         }
         // A null callback means this call's result is never reported; the action's outcome stays
         // tied to the first restart's callback.
         providerConnection.restartVM(powerSpec, cloneIndex, null);
      }

   }
}
