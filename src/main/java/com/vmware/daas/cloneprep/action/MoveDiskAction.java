package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPDiskOperationException;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

/**
 * Moves the internal Vm disk to the designated Vm
 * 
 */
public class MoveDiskAction extends VcAction {
   /**
    * These values are used only where the constructor was given null for the same field.
    */
   public static class ExecuteParam implements ActionInParam {
      private String vmMoid;
      private String destPath;

      public ExecuteParam(String vmMoid, String destPath) {
         this.vmMoid = vmMoid;
         this.destPath = destPath;
      }

      public String getVmMoid() {
         return vmMoid;
      }

      public String getDestPath() {
         return destPath;
      }
   }

   /** The Logger *. */
   private static final CPLogger logger = new CPLogger(MoveDiskAction.class);
   private final String vmMoid;
   private final String sourcePath;
   private final String destPath;

   /**
    * Instantiates a new MoveDiskAction.
    * 
    * @param parentTask
    *           the parent task
    * @param vcConnection
    *           VcConnection
    * @param rpMoid
    *           the MoId of the resource pool
    * @param vmMoid
    *           the MoId of the destination VM, or null to take it from the execute parameter
    * @param sourcePath
    *           the source disk path
    * @param destPath
    *           the destination disk path, or null to take it from the execute parameter
    */
   public MoveDiskAction(Task parentTask, IVcConnection vcConnection, String rpMoid, String vmMoid,
            String sourcePath, String destPath) {
      super(parentTask,  vcConnection, rpMoid);
      this.vmMoid = vmMoid;
      this.sourcePath = sourcePath;
      this.destPath = destPath;
      // All VC completions pass through MoveDiskCallback, which turns any failure into a
      // CPDiskOperationException.
      vcCallback = new MoveDiskCallback(this);
      logger.debug("Creating a new MoveDiskAction for Task {}", parentTask);
   }

   /**
    * 
    * The Class MoveDiskCallback.
    */
   public class MoveDiskCallback extends VcCompletionCallback {

      public MoveDiskCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus status, Object result) {
         // Any status other than Success, not only Error, is reported as Error.
         if (status == VcTaskStatus.Success) {
            logger.debug("MoveDisk action for vm {} finished successfully to path {}.",
                  vmMoid, destPath);
            super.invoke(VcTaskStatus.Success, null);
         } else {
            logger.debug("Move Disk Action failed for VM {} from source {} to destination {}",
                  vmMoid, sourcePath, destPath);
            String msg = String.format(
                  "Disk operation failed when moving vm %s. Failed with error %s. Status of exception is %s. Action is MoveDisk.",
                  vmMoid, result, status.toString());
            logger.error(msg);
            // The original result is replaced, and only its string form survives in the message.
            result = new CPDiskOperationException(msg);
            super.invoke(VcTaskStatus.Error, result);
         }
      }
   }

   /**
    * Moves the disk to the destination VM.
    * 
    * @param actionParams
    *           ExecuteParam supplying the destination VM and path when not set in the constructor
    */
   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      ExecuteParam inParam = (ExecuteParam) actionParams;
      
      // Values from the constructor take precedence over the execute parameter. If both are null,
      // null is passed on.
      String vmMoidFinal = vmMoid != null ? vmMoid : inParam.vmMoid;
      String destPathFinal = destPath != null ? destPath : inParam.getDestPath();

      vcConnection.moveVirtualDisk(vmMoidFinal, sourcePath, destPathFinal, true,
            vcCallback);
   }

   @Override
   protected void handleVcResult(VcTaskStatus status, Object result, RetryOperation retryOperation) {
      logger.debug("Perf:MoveDiskAction.Done; vmMoid = {}", vmMoid);
      // On Error, a retry with a fixed delay is requested. Other statuses leave retryOperation
      // unchanged.
      if(status == VcTaskStatus.Error) {
         retryOperation.retry = true;
         retryOperation.fixedDelay = true;
      }
   }
}
