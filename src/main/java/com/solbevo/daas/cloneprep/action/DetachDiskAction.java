/*
 * Detaches disks from a VM by sending a reconfigure request built from the cached VM object.
 * execute takes the VM and the disks from an ExecuteParam, records the VM MoId, asks
 * CPVirtualMachine for a detach reconfig spec, and passes it to reconfigVm with
 * DetachDiskCallback. The callback normalizes the outcome: Success is forwarded with a null
 * result, and any other status becomes Error carrying a CPDiskOperationException. handleVcResult
 * asks for a fixed-delay retry when the status is Error.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPDiskOperationException;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;
import com.solbevo.vim25hic.VirtualDevice;
import com.solbevo.vim25hic.VirtualMachineConfigSpec;

import java.util.List;

/**
 * This action is used to detach disks from an existing vm (through VC).
 */
public class DetachDiskAction extends VcAction {

   private static final CPLogger logger = new CPLogger(
         DetachDiskAction.class);
   /**
    * This is first set by the constructor and then overwritten in execute with the MoId of the VM
    * passed in. The callback logs whichever value is current.
    */
   private String vmMoid;

   protected List<VirtualDevice> disksDetached;

   /**
    * DetachDisk callback
    */
   public class DetachDiskCallback extends VcCompletionCallback {
      public DetachDiskCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus status, Object result) {
         // Every status other than Success is reported as Error, whatever vCenter returned.
         if (status == VcTaskStatus.Success) {
            logger.debug("DetachDisk action for vm {} finished successfully.", vmMoid);
            super.invoke(VcTaskStatus.Success, null);
         } else {
            // The format string has no placeholders, so the message is fixed and does not name the
            // VM.
            String msg = String.format("Detach disk operation failed. Action is DetachDisk.");
            logger.error(msg);
            // The original result from vCenter is discarded here and replaced by a generic
            // disk-operation exception.
            result =  new CPDiskOperationException(msg);
            super.invoke(VcTaskStatus.Error, result);
         }
      }
   }

   /**
    * Class to encapsulate Execute method input parameters
    */
   public static class ExecuteParam implements ActionInParam {
      private CPVirtualMachine vm;
      /**
       * The disk array is not checked, so null is passed on to getReconfigSpecForDetachingDisks.
       */
      private VirtualDevice[] disksToDetach;

      public ExecuteParam(CPVirtualMachine vm,
                          VirtualDevice[] disksToDetach) {
         Assert.notNull(vm, "NULL vm passed.");
         this.vm = vm;
         this.disksToDetach = disksToDetach;
      }

      public CPVirtualMachine getVirtualMachine() {
         return this.vm;
      }

      public VirtualDevice[] getDisksToDetach() {
         return this.disksToDetach;
      }
   }

   public DetachDiskAction(Task parentTask, IVcConnection vcConnection,
                           String rpMoid, String vmMoid) {
      super(parentTask, vcConnection, rpMoid);
      this.vmMoid = vmMoid;
      this.vcCallback = new DetachDiskCallback(this);
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
                  "ActionInParam is of the wrong type: " +
                  actionParams.getClass().getName());

      ExecuteParam inParam = (ExecuteParam) actionParams;

      Assert.notNull((inParam.getVirtualMachine() != null),
                     "NULL VM passed");

      CPVirtualMachine vm = inParam.getVirtualMachine();
      // The field is refreshed from the VM actually being reconfigured, so later logs and the
      // callback refer to that VM.
      vmMoid = vm.getMoid();

      VirtualMachineConfigSpec reconfigSpec =
         vm.getReconfigSpecForDetachingDisks(inParam.getDisksToDetach());

      vcConnection.reconfigVm(vmMoid, reconfigSpec, vcCallback);
   }

   public List<VirtualDevice> getDevicesDetached() {
      return disksDetached;
   }


   /**
    * Requests a retry with fixed delay when the detach failed.
    */
   @Override
   protected void
   handleVcResult(VcTaskStatus status, Object result, RetryOperation retryOperation) {
      // Calling status.toString() requires status to be non-null.
      logger.debug("Perf:DetachDiskAction.Done; vmMoid = {}; status = {}", vmMoid, status.toString());
      // For non-Error statuses the retryOperation fields are left exactly as the caller supplied
      // them.
      if (status == VcTaskStatus.Error) {
         retryOperation.retry = true;
         retryOperation.fixedDelay = true;
      }
   }
}
