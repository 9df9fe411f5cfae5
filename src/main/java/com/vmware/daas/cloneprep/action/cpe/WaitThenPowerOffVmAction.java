/*
 * Gives one clone VM up to 30 s to reach OFF by polling the provider, and forces a power off
 * through the provider connection if it does not. An observed OFF is reported as success directly,
 * without a provider call. Otherwise the power-off result reaches the callback.
 */
package com.vmware.daas.cloneprep.action.cpe;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.workflowengine.Task;

// This action polls the VM power state for a fixed time. If the VM is still on afterwards, it
// will initiate the power off operation.
public class WaitThenPowerOffVmAction extends LargeSharesCpeAction {
   private static final CPLogger logger = new CPLogger(WaitThenPowerOffVmAction.class);

   /**
    * With a 30 s window and 15 s between polls, there are typically two checks, at about 0 and 15
    * s, before power off is forced.
    */
   private static final int DEFAULT_WAIT_TIME_IN_MILLI = 30000;
   private static final int DEFAULT_SLEEP_TIME_IN_MILLI = 15000;
   private final ClonePowerSpec powerSpec;
   private final int cloneIndex;
   private final String vmName;

   public WaitThenPowerOffVmAction(Task parentTask, IProviderConnection providerConnection,
                                   ClonePowerSpec powerSpec, int cloneIndex) {
      super(parentTask, providerConnection);
      this.powerSpec = powerSpec;
      this.cloneIndex = cloneIndex;
      // cloneIndex must be a valid index into cloneNames, or construction fails here.
      this.vmName = powerSpec.cloneNames[cloneIndex];
      logger.debug("Creating a new WaitThenPowerOffVmAction for Task {}", parentTask);

      // A fixed share count, equal to the 30 s window expressed in seconds.
      this.mSharesNum = 30;
   }

   /**
    * Provider errors count as not powered off, so they lead to a forced power off rather than a
    * failure.
    */
   private boolean isVmPoweredOff() {
      VmInfo vmInfo = null;
      try {
         vmInfo = providerConnection.getVMInfo(buildVmInfoSpec(), cloneIndex);
      } catch (CPException e) {
         logger.warn("Error while getting VM {} info: {}", vmName, e.getMessage());
      }
      if (vmInfo == null) {
         logger.warn("Failed to get VM {} Info", vmName);
         return false;
      }
      logger.debug("VM {} power state: {}", vmName, vmInfo.powerState.toString());
      if (VmInfo.PowerState.OFF.equals(vmInfo.powerState)) {
         return true;
      }
      return false;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled,
       "Executing a canceled action.");

      logger.debug("Executing action {}", this);
      markExecutionStartTime();

      // wait for VM to power off
      long startTime = System.currentTimeMillis();
      while ((System.currentTimeMillis() - startTime) < DEFAULT_WAIT_TIME_IN_MILLI) {
         if (isVmPoweredOff()) {
            logger.debug("VM {} is powered off.", vmName);
            providerCallback.onSuccess();
            return;
         } else {
            logger.debug("VM {} is not powered off. Waiting for power off.", vmName);
         }
         try {
            Thread.sleep(DEFAULT_SLEEP_TIME_IN_MILLI);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.debug("WaitThenPowerOffVm {} interrupted.", vmName);
            // An interruption skips the remaining polls and goes straight to the forced power off.
            break;
         }
      }
      logger.debug("VM {} is not powered off. Initiating power off.", vmName);
      // This is reached after the window expires or after an interruption.
      providerConnection.powerOffVM(powerSpec, cloneIndex, providerCallback);
   }

   /**
    * A new spec is built on each poll and shares the power spec's arrays, so cloneIndex selects
    * the same VM.
    */
   private VmInfoSpec buildVmInfoSpec() {
      VmInfoSpec infoSpec = new VmInfoSpec();
      infoSpec.templateSpec = powerSpec.templateSpec;
      infoSpec.vmUUIDs = powerSpec.cloneUUIDs;
      infoSpec.vmNames = powerSpec.cloneNames;
      return infoSpec;
   }
}
