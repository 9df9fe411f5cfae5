/*
 * Moves a VM to another host through the VC connection, then keeps the cached VM's host in step
 * with the move. execute stores the VM and host ids in fields and installs a RelocateVmCallback
 * before submitting the relocate. The callback reads those fields when the task ends, so they must
 * be set before the call.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;

import org.apache.commons.lang3.StringUtils;

/**
 * The action is to relocate a VM.
 *
 */
public class RelocateVmAction extends VcAction {

   private static final CPLogger logger = new CPLogger(RelocateVmAction.class);

   private String vmMoId;
   private String hostMoId;

   /**
    * On success, looks the VM up by id and records the new host on it; a VM missing from the cache
    * is skipped. In the finally block it always hands the original status and result to the base
    * callback, so completion is reported even when the cache update throws.
    */
   public class RelocateVmCallback extends VcCompletionCallback {

      private RelocateVmCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus status, Object result) {
         try {
            if (status == VcTaskStatus.Success) {
               CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(vmMoId);
               if (vm != null) {
                  vm.updateHost(hostMoId);
               }
            }
         } catch (Exception e) {
            logger.warn("Exception encountered during RelocateVmCallback handling", e);
            // The finally block still runs after this return, so the exception is only logged and
            // the task still completes with its original status.
            return;
         } finally {
            super.invoke(status, result);
         }
      }
   }

   public static class ExecuteParam implements ActionInParam {

      private String vmMoId;
      private String hostMoId;

      public ExecuteParam(String vmMoId, String hostMoId) {
         // Empty ids are rejected as well as null ones.
         Assert.that(StringUtils.isNotEmpty(vmMoId), "vmMoId should not be null!");
         Assert.that(StringUtils.isNotEmpty(hostMoId), "hostMoId should not be null!");
         this.vmMoId = vmMoId;
         this.hostMoId = hostMoId;

      }

      public String getVmMoId() {
         return this.vmMoId;
      }

      public String getHostMoId() {
         return this.hostMoId;
      }


   }

   public RelocateVmAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
      super(parentTask, vcConnection, rpMoid);
      mSharesNum = 10;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
            "ActionInParam is of the wrong type: " + actionParams.getClass().getName());

      ExecuteParam inParam = (ExecuteParam) actionParams;

      // The callback is created per execution and passed to relocateVm below, so it must exist
      // before the submit.
      this.vcCallback = new RelocateVmCallback(this);

      this.vmMoId = inParam.getVmMoId();
      Assert.notNull(this.vmMoId, "NULL VM passed for RelocateVmAction");

      this.hostMoId = inParam.getHostMoId();
      Assert.notNull(this.hostMoId, "NULL HOST passed for RelocateVmAction");

      this.vcConnection.relocateVm(this.vmMoId, this.hostMoId, this.vcCallback);
   }
}
