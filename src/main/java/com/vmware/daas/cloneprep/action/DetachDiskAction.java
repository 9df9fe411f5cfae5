/*
 * Removes disks from a VM: the cached VM object builds a reconfigure spec and the vCenter
 * connection applies it, with the outcome coming back through a callback. The constructor installs
 * DetachDiskCallback as vcCallback, then execute checks its parameter, records the VM's MoID,
 * builds the spec and calls reconfigVm with that callback. The callback reduces the outcome to
 * Success with no result or Error with a disk-operation exception, and handleVcResult flags errors
 * for retry. vmMoid is shared by execute, the callback and the perf log, and execute replaces the
 * value given to the constructor with the VM's own MoID.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPDiskOperationException;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualMachineConfigSpec;

import java.util.List;

/**
 * Reconfigures a VM to remove the given disks.
 */
public class DetachDiskAction extends VcAction {

   private static final CPLogger logger = new CPLogger(DetachDiskAction.class);
   /**
    * Starts as the constructor's value and is overwritten by execute, so callback logs name the VM
    * that was reconfigured.
    */
   private String vmMoid;
   protected List<VirtualDevice> disksDetached;

   /**
    * Input for execute; both fields are set only in the constructor and have no setters.
    */
   public static class ExecuteParam implements ActionInParam {
      private CPVirtualMachine vm;
      private VirtualDevice[] disksToDetach;

      /**
       * Only vm is checked; disksToDetach may be null.
       */
      public ExecuteParam(final CPVirtualMachine vm, final VirtualDevice[] disksToDetach) {
         Assert.notNull(vm, "NULL vm passed.");
         this.vm = vm;
         this.disksToDetach = disksToDetach;
      }

      public CPVirtualMachine getVirtualMachine() {
         return vm;
      }

      public VirtualDevice[] getDisksToDetach() {
         return disksToDetach;
      }
   }

   /**
    * Any non-success outcome is turned into Error with a new CPDiskOperationException, and the
    * original result is dropped. Success passes a null result.
    */
   public class DetachDiskCallback extends VcCompletionCallback {
      public DetachDiskCallback(final VcAction action) {
         super(action);
      }

      /**
       * Only the status decides the branch; the incoming result is never read.
       */
      @Override
      public void invoke(VcTaskStatus status, Object result) {
         if (status == VcTaskStatus.Success) {
            logger.debug("DetachDisk action for vm {} finished successfully.", vmMoid);
            super.invoke(VcTaskStatus.Success, null);
         } else {
            String msg = String.format("Detach disk operation failed. Action is DetachDisk.");
            logger.error(msg);
            result = new CPDiskOperationException(msg);
            super.invoke(VcTaskStatus.Error, result);
         }
      }
   }

   public DetachDiskAction(final Task parentTask, final IVcConnection vcConnection, final String rpMoid, final String vmMoid) {
      super(parentTask, vcConnection, rpMoid);
      this.vmMoid = vmMoid;
      // Set here so that execute can pass this callback to reconfigVm without building one per
      // call.
      this.vcCallback = new DetachDiskCallback(this);
   }

   public void execute(final ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      // This check comes before the cast below, so a wrong parameter type is reported with its
      // class name.
      Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: " +
            actionParams.getClass().getName());

      ExecuteParam inParam = (ExecuteParam)actionParams;
      Assert.notNull(inParam.getVirtualMachine() != null, "NULL VM passed");
      CPVirtualMachine vm = inParam.getVirtualMachine();
      // This MoId is used both by reconfigVm and by the callback and perf logs.
      this.vmMoid = vm.getMoid();

      // The disk array is handed to the VM as given, null included.
      VirtualMachineConfigSpec reconfigSpec = vm.getReconfigSpecForDetachingDisks(inParam.getDisksToDetach());
      // The outcome is reported to vcCallback, the DetachDiskCallback installed by the
      // constructor.
      vcConnection.reconfigVm(this.vmMoid, reconfigSpec, vcCallback);
   }

   public List<VirtualDevice> getDevicesDetached() {
      return this.disksDetached;
   }

   /**
    * Errors are retried with a fixed delay. On success the retry flag is left as it was passed in.
    */
   protected void handleVcResult(VcTaskStatus status, Object result, RetryOperation retryOperation) {
      logger.debug("Perf:{}.Done; vmMoid = {}; status = {}", DetachDiskAction.class.getSimpleName(), vmMoid, status.toString());
      // Only Error sets the retry flags; any other status leaves retryOperation as it was passed
      // in.
      if (status == VcTaskStatus.Error) {
         retryOperation.retry = true;
         retryOperation.fixedDelay = true;
      }
   }

}
