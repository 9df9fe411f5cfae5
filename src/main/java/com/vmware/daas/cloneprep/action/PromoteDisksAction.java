/*
 * Runs a promote-disks task in vCenter for one VM fixed at construction and, on success, reloads
 * that VM and refreshes its cached copy. execute ignores its parameter and starts the task with
 * the callback built in the constructor. The callback turns a task failure into a
 * CPDiskOperationException and a refresh failure into an Error carrying a message string.
 * handleVcResult requests a fixed-delay retry for every error.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPDiskOperationException;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

/*
 * Promote a disk task action in vc
 */
public class PromoteDisksAction extends VcAction {

   private static final CPLogger logger = new CPLogger(PromoteDisksAction.class);

   private final String vmMoid;
   
   /**
    * A separate connection from vcConnection, used only for the reload and the cache refresh after
    * success.
    */
   private final IVcConnection vc;

   public class PromoteDisksCallback extends VcCompletionCallback {

      public PromoteDisksCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus status, Object data) {
         // Anything other than Success, including null, takes the failure branch.
         if (status == VcTaskStatus.Success) {
            logger.debug("PromoteDisks action for vm {} finished successfully.", new Object[]{vmMoid});

            // Refresh VM now.
            try {
               logger.debug("Refresh vm {} now after PromoteDisksAction.", new Object[]{vmMoid});
               vc.reloadVm(vmMoid);
               vc.getCacheManager().getVmStore().refreshObject(vmMoid, false);
            } catch (Exception e) {
               final String msg = String.format("Refresh vm %s failed!", vmMoid);
               logger.warn(msg);
               // A refresh failure is reported as Error with the message string as data, even
               // though the vCenter task itself succeeded.
               super.invoke(VcTaskStatus.Error, msg);
               return;
            }
         } else {
            // The original data is folded into the message through %s, which prints "null" when no
            // data was given.
            final String msg = String.format("Disk operation failed when archiving vm %s. Failed with error %s. Action is PromoteDisks.",
                    vmMoid, data);
            logger.error(msg);

            // Report the failure as a CPDiskOperationException.
            data = new CPDiskOperationException(msg);
            super.invoke(VcTaskStatus.Error, data);
            return;
         }

         // Success is forwarded only after both the reload and the cache refresh have completed
         // without an exception.
         super.invoke(VcTaskStatus.Success, null);
      }
   }

   public PromoteDisksAction(IVcConnection vc, Task parentTask, IVcConnection vcConnection,
                             String rpMoid, String vmMoid) {
      super(parentTask, vcConnection, rpMoid);
      this.vc = vc;
      this.vmMoid = vmMoid;
      vcCallback = new PromoteDisksCallback(this);
      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new PromoteDisksAction for Task " + parentTask);
      }
   }

   @Override
   public void execute(ActionInParam actionParams)
           throws CPException {
      // actionParams is never read, so a null parameter is accepted.
      vcConnection.promoteDisks(vmMoid, true, vcCallback);
   }

   @Override
   protected void handleVcResult(VcTaskStatus status, Object data,
                                 RetryOperation retryOperation) {
      logger.debug("Perf:PromoteDisksAction.Done; vmMoid = {}", new Object[]{vmMoid});

      // Handle error.
      if (status == VcTaskStatus.Error) {
         // Every error, whatever its cause, is marked for retry with a fixed delay.
         retryOperation.retry = true;
         retryOperation.fixedDelay = true;
      }
   }
}
