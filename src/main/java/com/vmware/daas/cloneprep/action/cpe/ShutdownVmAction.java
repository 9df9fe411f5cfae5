/*
 * Shuts down one clone VM through the provider and can skip the call when the VM is already OFF.
 * On Nutanix Prism the shutdown is ACPI-based, and a replacement callback handles the provider's
 * first success: it waits 30 s and then queries the VM's real power state before reporting
 * success, or reports an Error if the VM is still on. handleProviderResult marks every Error for
 * retry. Because isAcpiShutdownRetried is set after a failed verification, the success of a
 * retried shutdown passes directly to the base callback. On the first attempt execute uses the
 * caller's VmInfo, and on retries it asks the provider.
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
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.providersubsystem.ProviderTaskResult;
import com.vmware.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

public class ShutdownVmAction extends LargeSharesCpeAction {
   private static final CPLogger logger = new CPLogger(ShutdownVmAction.class);

   private final ClonePowerSpec powerSpec;
   private final int cloneIndex;
   private final boolean checkPowerState;
   private final String vmName;
   /**
    * State shared between the action and its inner callback. The first flag enables verification
    * on Prism, and the second flag turns verification off once it has failed.
    */
   private boolean isAcpiShutdown = false;
   private boolean isAcpiShutdownRetried = false;
   /**
    * The 30 s verification wait also feeds the share count computed in the constructor.
    */
   private final int acpiShutdownWaitTimeInSeconds = 30;

   public static class ExecuteParam implements ActionInParam {
      private final VmInfo vmInfo;
      public ExecuteParam(VmInfo vmInfo) {
         this.vmInfo = vmInfo;
      }
      public VmInfo getVmInfo() {
         return vmInfo;
      }
   }

   /**
    * This is a non-static inner class so that it can read and set the outer action's flags and
    * call its provider helpers.
    */
   public class ProviderShutdownVmCallback extends ProviderCompletionCallback {
      public ProviderShutdownVmCallback(CpeAction cpeAction) {
         super(cpeAction);
      }

      @Override
      public void invoke(final ProviderTaskResult taskResult) {
         // Verification runs only for the first successful ACPI result. Failures, null results and
         // any success after a failed verification go to the base handling.
         if (isAcpiShutdown && !isAcpiShutdownRetried && taskResult != null &&
          ProviderTaskStatus.Success == taskResult.status) {
            try {
               verifyAcpiShutdown();
            } catch (CPException e) {
               // The verification failure is reported with Error status, which
               // handleProviderResult marks for retry.
               onFailure(ProviderTaskStatus.Error, e);
            }
         } else {
            super.invoke(taskResult);
         }
      }

      private void verifyAcpiShutdown() throws CPException {
         logger.debug("Waiting for VM {} to shutdown after ACPI shutdown.", vmName);
         try {
            // The interrupt flag is restored, and the power state is still checked after a
            // cut-short wait.
            Thread.sleep(acpiShutdownWaitTimeInSeconds * 1000L);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.warn("Wait for retry ACPI shutdown interrupted.");
         }

         if (isVmShutdown()) {
            onSuccess();
         } else {
            // The flag is set before throwing, so the success of a retried shutdown skips
            // verification and goes to super.invoke.
            isAcpiShutdownRetried = true;
            throw new CPException("VM is still ON after ACPI shutdown. VM: " + vmName);
         }
      }
   }

   public ShutdownVmAction(Task parentTask, IProviderConnection providerConnection, ClonePowerSpec powerSpec,
                           int cloneIndex, boolean checkPowerState) {
      super(parentTask, providerConnection);
      // cloneIndex must be below the number of clone names, because vmName is read from that array
      // below.
      Assert.that((powerSpec != null && powerSpec.cloneNames != null && powerSpec.cloneNames.length > cloneIndex));
      this.powerSpec = powerSpec;
      this.cloneIndex = cloneIndex;
      this.checkPowerState = checkPowerState;
      logger.debug("Creating a new ShutdownVmAction for Task {}", parentTask);

      this.mSharesNum = cpeActionShares.getShutdownVmShares(acpiShutdownWaitTimeInSeconds);
      this.vmName = powerSpec.cloneNames[cloneIndex];
      if (providerConnection.getProviderConnectionSpec().providerType == ProviderType.Nutanix_Prism) {
         this.isAcpiShutdown = true;
         // Only Prism connections get the verifying callback; other providers keep the inherited
         // one.
         this.providerCallback = new ProviderShutdownVmCallback(this);
      }
   }

   /**
    * Reads the state supplied by the caller. Any parameter other than ExecuteParam goes to
    * Assert.fail, and a null VmInfo counts as not shut down.
    */
   private boolean isVmShutdown(ActionInParam actionParams) {
      VmInfo vmInfo = null;
      if(actionParams instanceof ExecuteParam) {
         ExecuteParam param = (ExecuteParam) actionParams;
         vmInfo = param.getVmInfo();
      } else {
         Assert.fail("Invalid ActionInParam for Shutdown: " + actionParams);
      }
      if (vmInfo != null && VmInfo.PowerState.OFF.equals(vmInfo.powerState)) {
         logger.debug("VM: {} is already shut down. No action needed.", vmInfo.name);
         return true;
      }
      return false;
   }

   /**
    * Queries the live state from the provider. A lookup error counts as not shut down, so the
    * shutdown is attempted rather than failed.
    */
   private boolean isVmShutdown() {
      VmInfo vmInfo = null;
      try {
         vmInfo = providerConnection.getVMInfo(getVmInfoSpec(powerSpec), cloneIndex);
      } catch (CPException e) {
         logger.error("Error getting VM info for {}: {}", vmName, e.getMessage());
         return false;
      }
      if (vmInfo != null && VmInfo.PowerState.OFF.equals(vmInfo.powerState)) {
         logger.debug("VM {} is in shutdown state.", vmName);
         return true;
      }
      return false;
   }

   /**
    * Builds a fresh spec that shares the power spec's UUID and name arrays, so cloneIndex
    * addresses the same VM.
    */
   private VmInfoSpec getVmInfoSpec(ClonePowerSpec clonePowerSpec) {
      VmInfoSpec vmInfoSpec = new VmInfoSpec();
      vmInfoSpec.vmUUIDs = clonePowerSpec.cloneUUIDs;
      vmInfoSpec.vmNames = clonePowerSpec.cloneNames;
      vmInfoSpec.templateSpec = clonePowerSpec.templateSpec;
      return vmInfoSpec;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled,
       "Executing a canceled action.");

      logger.debug("Executing action {}", this);
      markExecutionStartTime();
      if (this.checkPowerState) {
         boolean isVmShutdown;
         // The supplied VmInfo is used only on the first attempt. Retries and null parameters
         // query the provider, since the VM's state may have changed after a failed attempt.
         if (currentRetryCount == 0 && actionParams != null) {
            isVmShutdown = isVmShutdown(actionParams);
         } else {
            isVmShutdown = isVmShutdown();
         }
         if(isVmShutdown) {
            // Success is reported directly without any provider call. On Prism this skips invoke,
            // so no ACPI verification runs.
            providerCallback.onSuccess();
            return;
         }
      }
      providerConnection.shutdownVM(powerSpec, cloneIndex, providerCallback);
   }

   @Override
   protected void handleProviderResult(ProviderTaskStatus status,
                                       Object data,
                                       CPException result,
                                       RetryOperation retryOperation) {
      // Only Error statuses set the retry flag; any other status leaves retryOperation as it was.
      if (status == ProviderTaskStatus.Error) {
         retryOperation.retry = true;
      }
   }
}
