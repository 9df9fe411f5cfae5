/*
 * Powers off one VM through the VC connection, skipping the VC call when the VM is already off.
 * Its callback turns an invalid-power-state failure into success if a fresh check finds the VM
 * powered off; otherwise it passes the original status and result to the base completion callback.
 * execute stores the VM id in a field that the callback reads, so execute must run before the
 * callback.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.CPVcSubsystemException;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;

import org.apache.commons.lang3.StringUtils;

/**
 * Action for powering off the VM.
 */
public class PowerOffVmAction extends VcAction {

   public static class ExecuteParam implements ActionInParam {
      private final String moid;

      public ExecuteParam(final String vmMoId) {
         // A null or empty id fails here, at construction, before execute ever sees it.
         Assert.that(StringUtils.isNotEmpty(vmMoId), "vmMoId should not be null!");
         moid = vmMoId;
      }

      public String getVmMoId() {
         return moid;
      }
   }

   private static final CPLogger logger = new CPLogger(PowerOffVmAction.class);
   private boolean isVgpu;

   public class PowerOffVmCallback extends VcCompletionCallback {
      private PowerOffVmCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus taskStatus, Object result) {
          // Records whether success was already reported, so the finally block does not invoke the
          // base callback a second time.
          boolean skip = false;
          try {
            // Any result that is not a CPVcSubsystemException, including the null result of a
            // plain success, skips the recheck and is passed on unchanged by the finally block.
            if (!(result instanceof CPVcSubsystemException)) {
               return;
            }
            CPVcSubsystemException e = (CPVcSubsystemException)result;

            // Only invalid-power-state errors get a second look; every other error is logged and
            // reported as it came.
            if (!e.isInvalidPowerState()) {
               logger.error("Failed to power off VM: " + vmMoid + ", retrying.");
               return;
            }

            try {
               // If the VM still reads as powered on, the original error is reported through the
               // finally block.
               if (!vcConnection.isVmPoweredOff(vmMoid)) {
                  logger.error("VM: " + vmMoid + " power state still powered on.");
                  return;
               }

               logger.warn("VM: " + vmMoid + " is already powered off");
               // Set before the base call, so that even if that call throws, the outer catch logs
               // it and the finally block does not report again.
               skip = true;
               super.invoke(VcTaskStatus.Success, null);
            } catch (CPException cpex) {
               // A failed power-state check also leaves the original error to be reported by the
               // finally block.
               logger.error("Failed to power off VM: " + vmMoid + " due to invalid power state, vm is not powered off.");
            }
          } catch (Exception ex) {
             logger.warn("Exception encountered during callback handling", ex);
          } finally {
              if (!skip) {
                  super.invoke(taskStatus, result);
              }
          }
      }
   }

   private String vmMoid;

   public PowerOffVmAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
      super(parentTask, vcConnection, rpMoid);
      vcCallback = new PowerOffVmCallback(this);
      mSharesNum = 12;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");
      Assert.notNull(actionParams, "Null parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
            "actionParams is of the wrong type: " + actionParams.getClass().getName());

      ExecuteParam param = (ExecuteParam) actionParams;
      Assert.that(StringUtils.isNotEmpty(param.getVmMoId()), "Set VM Id before calling this method.");
      vmMoid = param.getVmMoId();
      final CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(vmMoid);
      if (vm.getVgpuProfileId() != null) isVgpu = true;

      // For a VM that is already off, success goes straight through the same callback with a null
      // result, which that callback forwards unchanged without any VC task.
      if (vcConnection.isVmPoweredOff(vmMoid)) {
         if (logger.isDebugEnabled()) {
            logger.debug("Not powering off VM:" + vmMoid + " as it is already in powered off state.");
         }
         vcCallback.invoke(VcTaskStatus.Success, null);
      } else {
          if (logger.isDebugEnabled()) {
             logger.debug("About to power off VM:" + vmMoid);
          }
          // Otherwise the power-off is issued and its outcome goes to PowerOffVmCallback.
          this.vcConnection.powerOff(vmMoid, this.vcCallback);
      }
   }
}
