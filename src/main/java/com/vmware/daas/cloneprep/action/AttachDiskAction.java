/*
 * Reconfigures a VM to attach the devices supplied in ExecuteParam, using the spec the VM builds
 * in getReconfigSpecForAttachingDisks. Completion goes through vcCallback. AttachDiskCallback maps
 * any status other than Success to Error with a CPDiskOperationException naming the VM, and on
 * success it passes a null result.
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

/**
 * This action reconfigures a VM to attach a collection of VirtualDisk devices.
 *
 */
public class AttachDiskAction extends VcAction {
   private static final CPLogger logger = new CPLogger(AttachDiskAction.class);
   /**
    * Set from the VM in execute; the callback uses it in its log and error messages.
    */
   private String vmMoid;

   /**
    * AttachDiskCallback: Callback class to process result.
    *
    */
   public class AttachDiskCallback extends VcAction.VcCompletionCallback {
      public AttachDiskCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus status, Object result) {
         if (status == VcTaskStatus.Success) {
            logger.debug("AttachDisk action for vm {} finished successfully.", vmMoid);
            super.invoke(VcTaskStatus.Success, null);
         } else {
            String msg = String.format("Attach disk operation failed for VM: %s. Action is AttachDisk.", vmMoid);
            logger.error(msg);
            // Whatever result the task returned is replaced, so the base callback sees only the
            // new exception.
            result = new CPDiskOperationException(msg);
            super.invoke(VcTaskStatus.Error, result);
         }
      }
   }

   public static class ExecuteParam implements ActionInParam {
      private CPVirtualMachine vm;
      private VirtualDevice[] disksToAttach;

      /**
       * Only the VM is null-checked; the disk array is stored and later passed to the VM as given.
       */
      public ExecuteParam(CPVirtualMachine vm, VirtualDevice[] disksToAttach) {
         Assert.notNull(vm, "NULL vm passed.");
         this.vm = vm;
         this.disksToAttach = disksToAttach;
      }

      public CPVirtualMachine getVirtualMachine() {
         return vm;
      }

      public VirtualDevice[] getDisksToAttach() {
         return this.disksToAttach;
      }
   }

   public AttachDiskAction(Task parentTask, IVcConnection vcConnection, String rpMoid, String vmMoid) {
      super(parentTask, vcConnection, rpMoid);
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
              "ActionInParam is of the wrong type: " + actionParams.getClass().getName());

      ExecuteParam inParam = (ExecuteParam) actionParams;
      Assert.notNull(inParam.getVirtualMachine(), "NULL VM passed");
      CPVirtualMachine vm = inParam.getVirtualMachine();
      // Stored before the reconfigure starts so any completion message can name the VM.
      this.vmMoid = vm.getMoid();

      VirtualMachineConfigSpec reconfigSpec = vm.getReconfigSpecForAttachingDisks(inParam.getDisksToAttach());
      this.vcConnection.reconfigVm(vmMoid, reconfigSpec, this.vcCallback);
   }
}
