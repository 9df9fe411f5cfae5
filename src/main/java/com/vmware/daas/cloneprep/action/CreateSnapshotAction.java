/*
 * Creates a snapshot of a VM through the VC connection and records the new snapshot's MoId. The
 * constructor fixes the snapshot name and description and installs its own completion callback.
 * execute takes the VM MoId from an ExecuteParam and starts the asynchronous VC task. When the
 * task finishes, the callback marks the new snapshot as the VM's root snapshot in the connection
 * and then hands off to the base callback, while handleVcResult keeps the MoId for
 * getResultSnapshotMoId. Because execute stores the VM MoId in a field that the callback reads,
 * execute must run before the callback fires.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

import org.apache.commons.lang3.StringUtils;

/**
 * This class invokes vc task to create snapshot.
*/
public class CreateSnapshotAction extends VcAction {
   private static final CPLogger logger = new CPLogger(CreateSnapshotAction.class);

   /**
    * Set by execute and read later by the callback when the snapshot task completes, so the
    * callback depends on execute having stored it first.
    */
   private String sourceVmMoId;
   private String snapshotName;
   private String description;
   /**
    * Stays null until handleVcResult sees a successful result, so getResultSnapshotMoId returns
    * null before completion or after a failed task.
    */
   private String resultSsMoId;

   public static class ExecuteParam implements ActionInParam {
      private String vmMoId;

      public ExecuteParam(String vmMoId) {
         Assert.that(!StringUtils.isEmpty(vmMoId), "vmMoId cannot be empty");
         this.vmMoId = vmMoId;
      }

      public String getVmMoId() {
         return vmMoId;
      }
   }

   public CreateSnapshotAction(Task parentTask, IVcConnection vcConnection,
                               String snapshotName,
                               String snapshotDescription,
                               String rpMoid) {
      super(parentTask, vcConnection, rpMoid);
      Assert.that(!StringUtils.isEmpty(snapshotName), "Must provide snapshotName");
      Assert.that(!StringUtils.isEmpty(snapshotDescription), "Must provide snapshotDescription");
      if (logger.isDebugEnabled()) {
          logger.debug("Creating a new CreateSnapshotAction for task " + parentTask);
      }
      this.snapshotName = snapshotName;
      this.description = snapshotDescription;
      // Overrides the inherited mSharesNum with 40, where DestroyEntityAction uses 10 and
      // CustomizeVmAction uses 5.
      this.mSharesNum = 40;
      this.vcCallback = new CreateSnapshotCallback(this);
   }

   public class CreateSnapshotCallback extends VcCompletionCallback {
      private CreateSnapshotCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus status, Object result) {
         // The try/finally makes sure super.invoke runs with the original status even when the
         // root-snapshot update or its assertions fail; such failures are only logged, so the
         // snapshot still counts as created.
         try {
            if (status == VcTaskStatus.Success) {
               Assert.notNull(result, "Snapshot MoId is null on success");
               Assert.that(result instanceof String, "Unexpected VC result object," +
                  " expecting String, got: " + result.getClass().getName());
               String ssMoId = (String)result;
               vcConnection.updateVmRootSnapshot(sourceVmMoId, ssMoId);
            }
         } catch (Exception ex) {
            logger.warn("Exception encountered during callback handling", ex);
         } finally {
            super.invoke(status, result);
         }
      }
   }

   public String getResultSnapshotMoId() {
      return resultSsMoId;
   }

   public void execute(ActionInParam actionParams)
           throws CPException {
      Assert.notNull(actionParams, "Null parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: " +
            actionParams.getClass().getName());
      ExecuteParam param = (ExecuteParam)actionParams;

      Assert.notNull(param.getVmMoId(), "Vm MoId is null");
      // The callback reads this field when the task completes, so it has to be assigned before
      // createSnapshot is called.
      sourceVmMoId = param.getVmMoId();

      // Assert that this is not a canceled action
      Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");

      if (logger.isDebugEnabled()) {
         logger.debug("Execute CreateSnapshotAction on VM: " + sourceVmMoId);
      }
      vcConnection.createSnapshot(sourceVmMoId, snapshotName, description, vcCallback, false);
   }

   protected void handleVcResult(VcTaskStatus status, Object result, RetryOperation retryOperation) {
      // Snapshot creation is never retried, whatever the status; on a non-success status
      // resultSsMoId keeps its earlier value.
      retryOperation.retry = false;
      if (status == VcTaskStatus.Success) {
         Assert.notNull(result, "Snapshot MoId is null on success");
         Assert.that(result instanceof String, "Unexpected VC result object," +
           " expecting String, got: " + result.getClass().getName());
         resultSsMoId = (String)result;
         Assert.that(!StringUtils.isEmpty(resultSsMoId), "Empty snapshot moid");
         logger.info("Snapshot created for vm moid: " + sourceVmMoId + ". Snapshot moid:" + resultSsMoId);
      }
   }
}
