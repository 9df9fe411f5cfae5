/*
 * Waits for one clone VM to reach OFF without issuing any power command. It checks once, and if
 * the VM is not OFF it sleeps for the initial wait and then polls at the sleep interval until the
 * wait window elapses. The first OFF result is reported as success, and a timeout or interruption
 * is reported as an Error failure. The defaults are a 30 s initial wait, a 300 s polling window
 * and 15 s between polls.
 */
package com.vmware.daas.cloneprep.action.cpe;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

public class WaitForShutdownVmAction extends LargeSharesCpeAction {
   static final CPLogger logger = new CPLogger(WaitForShutdownVmAction.class);

   final VmInfoSpec infoSpec;
   final int cloneIndex;
   final int initialWaitTimeInMilli;
   final int waitTimeInMilli;
   final int sleepTimeInMilli;
   final String vmName;

   static final int DEFAULT_INITIAL_WAIT_TIME_IN_MILLI = 30000;
   static final int DEFAULT_WAIT_TIME_IN_MILLI = 300000;
   static final int DEFAULT_SLEEP_TIME_IN_MILLI = 15000;

   public WaitForShutdownVmAction(Task parentTask, IProviderConnection providerConnection,
                                  VmInfoSpec infoSpec, int cloneIndex, int initialWaitTimeInMilli,
                                  int waitTimeInMilli, int sleepTimeInMilli) {
      super(parentTask, providerConnection);
      this.infoSpec = infoSpec;
      this.cloneIndex = cloneIndex;
      this.initialWaitTimeInMilli = initialWaitTimeInMilli;
      this.waitTimeInMilli = waitTimeInMilli;
      this.sleepTimeInMilli = sleepTimeInMilli;
      // infoSpec must carry vmNames with cloneIndex in range, or construction fails here.
      this.vmName = infoSpec.vmNames[cloneIndex];
      logger.debug("Creating a new WaitForShutdownVmAction for Task {}", parentTask);

      // The share count is the total wait in seconds. For the defaults, (30000 + 300000) / 1000 =
      // 330, and integer division drops any fractional second.
      this.mSharesNum = (initialWaitTimeInMilli + waitTimeInMilli) / 1000;
   }

   public WaitForShutdownVmAction(Task parentTask, IProviderConnection providerConnection,
                                  VmInfoSpec infoSpec, int cloneIndex) {
      this(parentTask, providerConnection, infoSpec, cloneIndex, DEFAULT_INITIAL_WAIT_TIME_IN_MILLI,
          DEFAULT_WAIT_TIME_IN_MILLI, DEFAULT_SLEEP_TIME_IN_MILLI);
   }

   /**
    * A provider error is logged and treated as not OFF, so polling continues instead of failing at
    * once.
    */
   private boolean isVmShutdown() {
      VmInfo vmInfo = null;
      try {
         vmInfo = providerConnection.getVMInfo(infoSpec, cloneIndex);
      } catch (CPException e) {
         logger.warn("Error while getting VM {} info: {}", vmName, e.getMessage());
      }
      if (vmInfo == null) {
         logger.warn("Failed to get VM {} Info", vmName);
         return false;
      }
      logger.debug("VM {} power state: {}", vmName, vmInfo.powerState.toString());
      if (VmInfo.PowerState.OFF.equals(vmInfo.powerState)) {
         logger.debug("VM {} is in shutdown state.", vmName);
         return true;
      }
      return false;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      markExecutionStartTime();
      logger.debug("Executing action {}", this);

      // Check if VM is already in shutdown state
      if (isVmShutdown()) {
         logger.debug("VM {} is already in shutdown state.", vmName);
         providerCallback.onSuccess();
         return;
      }

      // VM is not in shutdown state, so wait for initialWaitTimeInMilli before checking again
      logger.debug("Waiting for VM {} to shutdown.", vmName);
      try {
         // The interrupt flag is restored. The next sleep in the loop then throws immediately, so
         // after an interrupted initial wait only one check runs before the loop exits.
         Thread.sleep(initialWaitTimeInMilli);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         logger.debug("WaitForShutdownVM {} interrupted. Continuing", vmName);
      }

      long startTime = System.currentTimeMillis();
      // The window starts after the initial wait. With the defaults the checks fall about every 15
      // s plus the provider call time, which gives roughly 20 checks before 300 s pass.
      while ((System.currentTimeMillis() - startTime) < waitTimeInMilli) {
         if (isVmShutdown()) {
            providerCallback.onSuccess();
            return;
         }
         try {
            Thread.sleep(sleepTimeInMilli);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.debug("WaitForShutdownVM {} interrupted.", vmName);
            // Leaving the loop early leads to the same Error failure as a timeout.
            break;
         }

      }
      // This is reached on both a timeout and an interruption; both are reported with Error
      // status.
      String err = String.format("Timed out while waiting for VM %s to shutdown.", vmName);
      logger.error(err);
      providerCallback.onFailure(ProviderTaskStatus.Error, new CPException(err));
   }
}
