/*
 * Creates a snapshot of a VM through the vCenter connection and records the MoId of the new
 * snapshot. The constructor fixes the snapshot name and description and installs
 * CreateSnapshotCallback as the completion callback. execute takes the VM MoId from an
 * ExecuteParam and issues the create call, whose outcome comes back through that callback. On
 * success the callback links the snapshot to the VM in the connection cache before passing the
 * status on. handleVcResult stores the snapshot MoId that getResultSnapshotMoId returns and never
 * asks for a retry.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;

import org.apache.commons.lang3.StringUtils;

/**
 * Action that creates a snapshot in vCenter
 */
public class CreateSnapshotAction extends VcAction {
   public class CreateSnapshotCallback extends VcCompletionCallback {
      private CreateSnapshotCallback(VcAction action) {
         super(action);
      }
      /**
       * Only a Success status touches the cache. Any exception thrown while checking the result or
       * updating the cache is logged and dropped, so the original status and result still reach
       * the base callback.
       */
      @Override
      public void invoke (VcTaskStatus status, Object result){
         try {
            if (status == VcTaskStatus.Success) {
               // A successful create must yield the snapshot MoId as a String. A null or
               // non-String result fails this check, and the cache is left unchanged.
               Assert.notNull(result, "Snapshot MoId is null on success");
               Assert.that(result instanceof String,
                  "Unexpected VC result object, expecting String, got: "
                        + result.getClass().getName());
               // Associate the snapshot with the VM in the connection cache
               vcConnection.updateVmRootSnapshot(mSourceVmMoId, (String) result);
            }
         } catch(Exception e) {
            // A failed cache update does not change the outcome that vCenter reported; it only
            // produces a warning.
            logger.warn("Exception encountered during callback handling", e);
         } finally {
            // This call sits in finally so the base completion runs on every path, including Error
            // statuses and exceptions above.
            super.invoke(status, result);
         }
      }
   }

   /*
    * Class to encapsulate Execute method input parameters
    */
   public static class ExecuteParam implements ActionInParam {
      private String mVmMoId;
      public ExecuteParam(String vmMoId) {
         // StringUtils.isEmpty is true for both null and "", so both are rejected when the
         // parameter is built.
         Assert.that(!StringUtils.isEmpty(vmMoId), "vmMoId cannot be empty");
         mVmMoId = vmMoId;
      }
      public String getVmMoId() {
         return mVmMoId;
      }
   }

   // private data members
   private static final CPLogger logger = new CPLogger(CreateSnapshotAction.class);
   /**
    * This field is set in execute and read by the callback, so the callback can only do useful
    * work after execute has run.
    */
   private String mSourceVmMoId;
   private String mSnapshotName;
   private String mDescription;
   // VC Snapshot Id for the created snapshot
   private String mResultSsMoId;

   public CreateSnapshotAction(Task parentTask, IVcConnection vc,
         String snapshotName, String snapshotDescription, String rpMoid) {
      super(parentTask, vc, rpMoid);
      // Name and description are both required; null counts as empty.
      Assert.that(!StringUtils.isEmpty(snapshotName), "Must provide snapshotName");
      Assert.that(!StringUtils.isEmpty(snapshotDescription),
         "Must provide snapshotDescription");
      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new CreateSnapshotAction for task " + parentTask);
      }

      mSnapshotName = snapshotName;
      mDescription = snapshotDescription;
      mSharesNum = 40;
      // The callback is an inner instance bound to this action, which lets it read mSourceVmMoId
      // through the enclosing object.
      this.vcCallback = new CreateSnapshotCallback(this);
   }

   public String getResultSnapshotMoId() {
      return mResultSsMoId;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams,"Null parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
         "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
      ExecuteParam params = (ExecuteParam)actionParams;
      Assert.notNull(params.getVmMoId(), "Vm MoId is null");
      mSourceVmMoId = params.getVmMoId();
      // A canceled action must not start a vCenter task, so the cancel check runs before the
      // create call.
      Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");

      if (logger.isDebugEnabled())
         logger.debug("Execute CreateSnapshotAction on VM: " + mSourceVmMoId);
      // This call does not return the snapshot MoId; the MoId only arrives through vcCallback when
      // the task completes.
      vcConnection.createSnapshot(mSourceVmMoId, mSnapshotName, mDescription, vcCallback, false);
   }

   /**
    * The retry flag is cleared unconditionally. Only a Success status stores the MoId; any other
    * status leaves mResultSsMoId unchanged, which is null if it was never set.
    */
   @Override
   protected void handleVcResult(VcTaskStatus status, Object result,
         RetryOperation retryOperation) {
      // Creating a snapshot will not retry on failure.
      retryOperation.retry = false;
      if (status == VcTaskStatus.Success) {
         Assert.notNull(result, "Snapshot MoId is null on success");
         Assert.that(result instanceof String,
                        "Unexpected VC result object, expecting String, got: "
                              + result.getClass().getName());
         mResultSsMoId = (String)result;
         // The emptiness check comes after the cast. For example, "" passes the instanceof check
         // but is rejected here.
         Assert.that(!StringUtils.isEmpty(mResultSsMoId),"Empty snapshot moid");
         logger.info("Snapshot created for vm moid: " + mSourceVmMoId
                       + ". Snapshot moid:" + mResultSsMoId);
      }
   }

}
