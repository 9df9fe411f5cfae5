/*
 * Removes every snapshot of one VM through the VC connection. On success the callback reloads the
 * VM and refreshes its cache entry before reporting success. If that refresh fails, the outcome
 * becomes Error with a message, even though the removal succeeded. A failed task is wrapped in a
 * CPDiskOperationException. handleVcResult asks for a fixed-delay retry on every Error.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.CPDiskOperationException;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;

/**
 * Remove all snapshots of a VM.
 */
public class RemoveAllSnapshotAction extends VcAction {

   private static final CPLogger logger = new CPLogger(RemoveAllSnapshotAction.class);
   private final String vmMoid;
   /**
    * The same connection as vcConnection, kept in its own field for the inner callback.
    */
   private final IVcConnection vc;

   public RemoveAllSnapshotAction(Task parentTask, IVcConnection vcConnection, String rpMoid, String vmMoid) {
      super(parentTask, vcConnection, rpMoid);
      vc = vcConnection;
      this.vmMoid = vmMoid;
      // The callback is built once here, so execute ignores its actionParams and only needs the
      // stored VM id.
      vcCallback = new RemoveAllSnapshotCallback(this);
      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new RemoveAllSnapshotAction for Task " + parentTask);
      }
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      vcConnection.removeAllSnapshots(vmMoid, vcCallback);
   }

   public class RemoveAllSnapshotCallback extends VcCompletionCallback {

      public RemoveAllSnapshotCallback(VcAction action) {
         super(action);
      }


      @Override
      public void invoke(VcTaskStatus status, Object result) {
         if (status == VcTaskStatus.Success) {
            logger.debug("RemoveAllSnapshot action for vm {} finished successfully.", vmMoid);
            try {
               logger.debug("Refresh vm {} now after RemoveAllSnapshotAction.", vmMoid);
               // Reloads from the server first and then refreshes the cache store entry, so the
               // cache sees the VM state without snapshots.
               vc.reloadVm(vmMoid);
               vc.getCacheManager().getVmStore().refreshObject(vmMoid, false);
            } catch (Exception e) {
               String msg = String.format("Refresh vm %s failed!", vmMoid);
               logger.warn(msg);
               // A refresh failure turns a successful removal into Error, with the message string
               // as the result.
               super.invoke(VcTaskStatus.Error, msg);
               return;
            }
            super.invoke(VcTaskStatus.Success, null);
         } else {
            String msg =
                  String.format("Disk operation failed when archiving vm %s. Failed with error %s. Action is RemoveAllSnapshot.",
                        vmMoid, result);
            logger.error(msg);
            // The original result appears only as text inside the message; the exception replaces
            // it as the result.
            result = new CPDiskOperationException(msg);
            super.invoke(VcTaskStatus.Error, result);
         }
      }
   }

   @Override
   protected void handleVcResult(VcTaskStatus status, Object result, RetryOperation retryOperation) {
      logger.debug("Perf:RemoveAllSnapshotAction.Done; vmMoid = {}", vmMoid);
      if (status == VcTaskStatus.Error) {
         // retry with a fixed delay on error
         retryOperation.retry = true;
         retryOperation.fixedDelay = true;
      }
   }

}
