package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPCbrcWarningException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.VcOperationContext.VcOperation;
import com.vmware.vim25hic.ArrayOfCbrcDigestConfigureResult;
import com.vmware.vim25hic.CbrcDigestConfigureResult;
import com.vmware.vim25hic.LocalizedMethodFault;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.PropertyChange;
import com.vmware.vim25hic.PropertyChangeOp;
import com.vmware.vim25hic.TaskInfoState;

import java.util.List;

/**
 * Represents a potentially long running vc Task.
 * It abstracts the process that monitors the progress of a task
 * and that, on updates, invokes the specified callback method with the updates.
 */
public class LroVcTask extends VcTask {
   /**
    * Shared by all instances; used only for debug logging and fault warnings.
    */
   private final static CPLogger log =  new CPLogger(LroVcTask.class);
   /**
    * Only when this is set is a successful result reduced or converted before it reaches the
    * callback.
    */
   private final boolean isResultExpected;
   private final VcOperation operation;

   /**
    * Constructor
    *
    * @param viClient           The VcSubsystem25
    * @param taskMoRef          The vc mor
    * @param vcTaskCb           The callback of this task.
    * @param isResultExpected   boolean flag to indicate whether the result is expected. Required to
    *                           Decode the task result
    * @param operation          The vc operation this task belongs to.
    *
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   public LroVcTask(VcSubsystem25 viClient, ManagedObjectReference taskMoRef,
         VcTaskCompletionCallback vcTaskCb,
         boolean isResultExpected, VcOperation operation) throws CPVcSubsystemException, CPVcException
   {
      super(viClient, taskMoRef, vcTaskCb);
      Assert.notNull(taskMoRef, "taskMoRef is null");
      Assert.that(MoType.TASK.toString().equals(taskMoRef.getType()), "TaskMoRef should be of type Task");

      this.isResultExpected = isResultExpected;
      this.operation = operation;

      if (log.isDebugEnabled()) {
         log.debug("Got a request to monitor task: " + taskMoRef.getType() + ":"
                   + taskMoRef.getValue() + " for operation " + operation);
      }
   }

   /**
    * Handles the corresponding task state change when the task is in a completed state.
    * When the task is in a completed state, the respective callback is invoked.
    *
    * @return true if the task reached a completed state, false otherwise.
    *
    * @throws CPVcException
    * @throws CPVcSubsystemException
    */
   @Override
   protected boolean handleTaskChanges(PropertyChange[] changes) throws CPVcSubsystemException, CPVcException
   {
      // Stays false unless a terminal state or a fault arrives in this batch, which is what keeps
      // the callback from firing on intermediate updates.
      boolean taskUpdated = false;
      VcTaskStatus taskStatus = VcTaskStatus.Success;
      TaskInfoState taskInfoState = null;
      Object fault = null;
      Object result = null;

      for(PropertyChange change : changes)
      {
         if (change == null)
         {
            continue;
         }

         // Only ASSIGN changes carry a value to read here; other operations are skipped.
         if (change.getOp() != PropertyChangeOp.ASSIGN)
         {
            continue;
         }

         switch(change.getName())
         {
            case "info.state":
               taskInfoState = (TaskInfoState) change.getVal();
               // An in-progress state returns at once, so any error or result in the same batch is
               // dropped and no callback is made.
               if (taskInfoState == TaskInfoState.RUNNING ||
                   taskInfoState == TaskInfoState.QUEUED)
               {
                  return false;
               }
               break;
            case "info.error":
               fault = change.getVal();
               break;
            case "info.result":
               result = change.getVal();
               break;
            default:
               break;
         }
      }

      // Without an info.state change this block is skipped, so the result is passed on undecoded.
      if (taskInfoState != null)
      {
         taskUpdated = true;
         if (taskInfoState.equals(TaskInfoState.SUCCESS))
         {
            taskStatus = VcTaskStatus.Success;
         }
         else if (taskInfoState.equals(TaskInfoState.ERROR))
         {
            taskStatus = VcTaskStatus.Error;
         }
         else
         {
            // A state other than SUCCESS or ERROR does not count as completion.
            taskUpdated = false;
         }

         // When a result is expected, a ManagedObjectReference result is reduced
         // to its moId and a digest configure result array is converted into
         // a warning exception.
         if (taskStatus == VcTaskStatus.Success && isResultExpected)
         {
            ManagedObjectReference resultMor = 
                  result instanceof ManagedObjectReference ? 
                  (ManagedObjectReference)result : null;
            if (resultMor != null)
            {
               result = resultMor.getValue();
            }
            else if (result instanceof ArrayOfCbrcDigestConfigureResult)
            {
               ArrayOfCbrcDigestConfigureResult resultArray =
                     (ArrayOfCbrcDigestConfigureResult) result;
               // Null when no element carries a fault, so a successful task can then report a null
               // result.
               result = processCbrcDigestConfigureResult(resultArray.getCbrcDigestConfigureResult());
            }
         }
      }

      // A fault forces Error even if SUCCESS arrived in the same batch, and counts as an update
      // even without a state change.
      if (fault != null)
      {
         taskUpdated = true;
         taskStatus = VcTaskStatus.Error;

         if (fault instanceof LocalizedMethodFault)
         {
            LocalizedMethodFault lmf = (LocalizedMethodFault) fault;
            // Both branches tag the exception with the CheckForUpdates context, not with this
            // task's operation.
            if (VcUtil.isNoDefaultKmipServer(lmf.getFault()))
            {
               result = new CPVcSubsystemException(
                            VcUtil.getMethodFaultMessage(lmf.getFault(), null),
                            lmf.getFault(),
                            null,
                            new VcOperationContext(VcOperation.CheckForUpdates));
            }
            else
            {
               result = new CPVcSubsystemException(
                           lmf,
                           new VcOperationContext(VcOperation.CheckForUpdates));

            }
         }
         else if (isResultExpected)
         {
            // A digest configure result array is converted the same way as on success.
            if (result instanceof ArrayOfCbrcDigestConfigureResult)
            {
               ArrayOfCbrcDigestConfigureResult resultArray =
                     (ArrayOfCbrcDigestConfigureResult) result;
               result = processCbrcDigestConfigureResult(resultArray.getCbrcDigestConfigureResult());
            }
            else
            {
               Assert.that(false, "Unknown VcFault!");
            }
         }
         else
         {

            Assert.that(false, "Unknown VcFault!");
         }

         // The logged result is the exception or warning built above.
         log.warn("Got VcFault: " + result + " for task: " + getMoRef().getValue());
      }

      // A null callback is tolerated; the task is still reported as updated.
      if (vcTaskCb != null && taskUpdated )
      {
         final VcTaskCallbackResult vcTaskCbResult =
            new VcTaskCallbackResult(vcTaskCb, taskStatus, result);
         // Hand the result over to the task completion callback manager.
         VcTaskCallbackManager.getInstance().performCallback(vcTaskCbResult);
      }

      return taskUpdated;
   }

   /**
    * The vc operation for this task.
    * @return the vc operation
    */
   public VcOperation getOperation() {
      return operation;
   }

   /**
    * Return the CPCbrcWarningException corresponding to the Digest Incompatibility.
    * Choose the faulted element with the smallest disk key.
    * @param cbrcDigestConfigResults the digest configure results of the task
    * @return the warning, or null if no result carries a fault
    */
   private CPCbrcWarningException processCbrcDigestConfigureResult(
         List<CbrcDigestConfigureResult> cbrcDigestConfigResults)
   {
      // An empty list yields no warning.
      if (cbrcDigestConfigResults.size() == 0)
      {
         return null;
      }
      // The strict comparison keeps the first element on equal keys, and a key equal to
      // Integer.MAX_VALUE is never chosen. Example: faulted keys 2001 and 2000 give 2000.
      int curMinDiskKey = Integer.MAX_VALUE;
      CbrcDigestConfigureResult cbrcResultToConvert = null;
      for (CbrcDigestConfigureResult cbrcResult : cbrcDigestConfigResults)
      {
         if (cbrcResult.getFault() != null &&
             cbrcResult.getSpec() != null &&
             cbrcResult.getSpec().getDeviceKey() < curMinDiskKey)
         {
            cbrcResultToConvert = cbrcResult;
            curMinDiskKey = cbrcResult.getSpec().getDeviceKey();
         }
      }
      // Reached when no element has both a fault and a spec.
      if (cbrcResultToConvert == null)
      {
         return null;
      }
      // The context carries a VirtualMachine MoRef rebuilt from the spec's VM moId.
      final VcOperationContext ctx =
         new VcOperationContext(VcOperation.ConfigureDigest,
                                MoType.VIRTUAL_MACHINE.getMoRef(cbrcResultToConvert.getSpec()
                                                                                .getVm()
                                                                                .getValue()));
      return new CPCbrcWarningException(
         cbrcResultToConvert.getFault(),
         cbrcResultToConvert.getSpec().getDeviceKey(),
         ctx);
   }
}
