/*
 * Powers off one VM through vCenter, skipping the task when the VM is already off and turning an
 * invalid-power-state fault into success when a recheck finds the VM off. execute validates its
 * input, stores the VM id in a field, then either invokes the callback with Success directly or
 * starts the power-off with that callback. The callback reads the VM id field, so it relies on
 * execute having set it first. A skip flag inside the callback makes sure the base callback is
 * invoked exactly once per callback call.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is used to power off the VM
 *
 */
public class PowerOffVmAction extends VcAction {

   private static final CPLogger logger = new CPLogger(PowerOffVmAction.class);

   /**
    * Shared between execute, which sets it, and the callback, which uses it for logging and the
    * power-state recheck.
    */
   private String vmMoid;
   /**
    * Set to true by execute when the cached VM carries a vGPU profile id; it is never reset to
    * false.
    */
   private boolean isVgpu;

   public static class ExecuteParam implements ActionInParam {
      private final String moid;

      public ExecuteParam(String vmMoId) {
         // Rejects null and empty ids when the parameter is built, before execute checks them
         // again.
         Assert.that(
            StringUtils.isNotEmpty(vmMoId),
            "vmMoId should not be null!", new Object[0]
         );
         moid = vmMoId;
      }

      public String getVmMoId() {
         return moid;
      }
   }
   
   public class PowerOffVmCallback extends VcCompletionCallback {

      private PowerOffVmCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus status, Object data) {
         // Becomes true only when this callback has already reported success itself, so the
         // finally block must not forward the original status a second time.
         boolean skip = false;
         try {
            // Data that is not a CPVcSubsystemException, including null on a normal success,
            // returns here and the finally block forwards the status unchanged.
            if (!(data instanceof CPVcSubsystemException)) {
               return;
            }
            CPVcSubsystemException e = (CPVcSubsystemException) data;
            // Any other vCenter fault is only logged; the original status and fault are forwarded
            // by the finally block.
            if (!e.isInvalidPowerState()) {
               logger.error("Failed to power off VM: " + vmMoid + ", retrying.");
               return;
            }
            // An invalid power state fault may mean the VM is already powered off;
            // in that case report success instead of the failure.
            try {
               // Rechecks the live power state to decide whether the invalid-power-state fault
               // really means the VM is already off.
               if (vcConnection.isVmPoweredOff(vmMoid)) {
                  logger.warn("VM: " + vmMoid + " is already powered off");
                  skip = true;
                  // Reports Success with null data in place of the fault; skip stops the finally
                  // block from also forwarding the error.
                  super.invoke(VcTaskStatus.Success, null);
               } else {
                  logger.error("VM: " + vmMoid + " power state still powered on.");
                  // The VM is still on, so the original error is forwarded by the finally block.
                  return;
               }
            } catch (CPException cpex) {
               // If the recheck itself fails, the original fault is forwarded rather than the new
               // exception.
               logger.error("Failed to power off VM: " + vmMoid + " due to invalid power state, vm is not powered off.");
               return;
            }
            return;
         } catch (Exception e) {
            logger.warn("Exception encountered during callback handling", e);
         } finally {
            if (!skip) {
               super.invoke(status, data);
            }
         }
      }
   }

   public PowerOffVmAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
      super(parentTask, vcConnection, rpMoid);
      vcCallback = new PowerOffVmCallback(this);
      mSharesNum = 12;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      // A canceled action must not start a vCenter task; this check runs before anything else.
      Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.", new Object[0]);

      Assert.notNull(actionParams, "Null parameter passed.");

      Assert.that(
         actionParams instanceof ExecuteParam,
         "actionParams is of the wrong type: " + actionParams.getClass().getName(),
         new Object[0]
      );

      ExecuteParam param = (ExecuteParam) actionParams;

      Assert.that(
         StringUtils.isNotEmpty(param.getVmMoId()), "Set VM Id before calling this method.",
         new Object[0]
      );

      this.vmMoid = param.getVmMoId();
      CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(vmMoid);
      
      if (vm.getVgpuProfileId() != null) {
         isVgpu = true;
      }

      // When the VM is already off no task is issued and the callback runs synchronously with
      // Success and null data, which the callback passes straight on.
      if (vcConnection.isVmPoweredOff(vmMoid)) {
         if(logger.isDebugEnabled()) {
            logger.debug("Not powering off VM:" + vmMoid + " as it is already in powered off state.");
         }
         vcCallback.invoke(VcTaskStatus.Success, null);
      } else {
         if(logger.isDebugEnabled()) {
            logger.debug("About to power off VM:" + vmMoid);
         }
         vcConnection.powerOff(vmMoid, vcCallback);
      }
   }
}
