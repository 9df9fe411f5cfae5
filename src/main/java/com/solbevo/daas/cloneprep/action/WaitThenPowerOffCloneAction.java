/*
 * Waits for a clone VM to power off by itself within a given number of minutes, forces a hard
 * power-off if it has not, and as a last step waits briefly again when that hard power-off fails
 * with certain faults. One callback instance is passed to every wait and power-off call, so it is
 * re-entered once per stage, and its flags record how far the sequence has gone. execute sets the
 * VM fields the callback reads, then either starts the first wait or reports success at once if
 * the VM is already off. Once the VM is off, vGPU slots are committed for VMs with a vGPU profile
 * outside fast refresh. In delete workflows a missing VM counts as success.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.CPVcObjectNotFoundException;
import com.solbevo.daas.cloneprep.common.CPVcSubsystemException;
import com.solbevo.daas.cloneprep.common.CPVcTaskTimedOutException;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;

import org.apache.commons.lang3.StringUtils;

public class WaitThenPowerOffCloneAction extends VcAction {

   private static final CPLogger logger = new CPLogger(
      WaitThenPowerOffCloneAction.class);

   /**
    * Default wait in minutes used by the shorter constructors; execute converts it to seconds, so
    * 2 becomes 120.
    */
   public static final int DEFAULT_WAIT_TIME_IN_MIN = 2;
   public static final int EXTRA_REBOOT_WAIT_TIME_IN_MIN = 5;


   public static class ExecuteParam implements ActionInParam {
      private String vmMoId;
      private String vmName;

      public ExecuteParam(
         String vmMoId,
         String vmName
      ) {
         this.vmMoId = vmMoId;
         this.vmName = vmName;
      }

      public String getVmMoId() {
         return vmMoId;
      }

      public String getVmName() {
         return vmName;
      }
   }

   private String vmMoid;
   private String vmName;
   /**
    * The VM and its vGPU profile are fetched in execute and read later by
    * handleVgpuPoweroffCallback on the VM's host.
    */
   private CPVirtualMachine vm;
   private String vgpuProfileID;
   private int waitTimeoutInMin;
   private boolean isDelete;
   private boolean isFastRefresh;

   public class WaitThenPowerOffCloneCallback
         extends VcAction.VcCompletionCallback {
      /**
       * Seconds allowed for the last wait after a failed hard power-off.
       */
      long hardPowerOffTimeout = 60L;
      /**
       * Set after the first failed stage so the hard power-off is issued only once.
       */
      boolean doHardPowerOff = false;
      /**
       * Ensures the fallback wait after a failed hard power-off runs at most once; a later failure
       * goes straight to the error report.
       */
      boolean processHardPowerOffCb = false;

      public WaitThenPowerOffCloneCallback(
         VcAction action
      ) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus status, Object result) {
         try {
            // The power state is checked again even on a failure status, so a VM that is already
            // off counts as success whatever the last call reported.
            if (status == VcTaskStatus.Success || vcConnection.isVmPoweredOff(vmMoid)) {
               logger.info("Clone {} is powered off.", new Object[] {vmMoid });
               handleVgpuPoweroffCallback(VcTaskStatus.Success);
               super.invoke(VcTaskStatus.Success, null);
               return;
            }
            if (!doHardPowerOff) {
               // after the wait timeout expired and still not in power off
               // state, do a hard
               // power down
               logger.warn(
                  "After waiting for {} seconds clone {} is still not " +
                      "powered off. Perform hard power off!",
                  waitTimeoutInMin * 60, vmMoid);
               vcConnection.powerOff(vmMoid, vcCallback);
               doHardPowerOff = true;
               return;
            }
            // On the second failure the result comes from the hard power-off; only the listed
            // fault kinds start one more 60-second wait through this same callback.
            if (processHardPowerOffCb == false
                  && result instanceof CPVcSubsystemException) {
               // failed to hard power down the clone. If it failed due to
               // a transient fault such as "task in progress", wait for
               // the clone to power off
               processHardPowerOffCb = true;
               CPVcSubsystemException e = (CPVcSubsystemException) result;
               if (e.isInvalidState() || e.isTaskInProgressFault()
                     || e.isSystemErrorFault() || e.isVmConfigFault()
                     || e.isInvalidArgumentFault()) {
                  logger.info(
                     "PowerOff failed for clone {} with error {}: {}. " +
                         "Will wait for clone to power off.",
                     vmMoid, e.getVcFault().getClass().getName(),
                     e.getMessage());

                  vcConnection.waitForPowerOff(vmMoid, vcCallback,
                     hardPowerOffTimeout);
                  return;
               }
            }
            // something is wrong, report an error
            String errStr = "Clone " + vmMoid + " [" + vmName
                  + "] still not in power-off state after "
                  + hardPowerOffTimeout + " seconds. Giving Up.";
            // Only a timeout carrying a CPVcTaskTimedOutException is wrapped with the give-up
            // message; other results are forwarded unchanged.
            if (status == VcTaskStatus.TimedOut
                  && result instanceof CPVcTaskTimedOutException) {
               result = new CPException(errStr,
                  (CPVcTaskTimedOutException) result);
            }
            logger.error(errStr);
            super.invoke(VcTaskStatus.Error, result);
         } catch (Exception e) {
            // Any exception here, including one from the power-state check, ends the action; a
            // missing VM in a delete workflow is success, anything else is an error.
            if (e instanceof CPVcObjectNotFoundException && isDelete) {
               logger.info(
                  "Getting ObjectNotFound exception " +
                      " while powering off clone {} but since " +
                      "this is delete workflow treat it as success.",
                  vmMoid);
               super.invoke(VcTaskStatus.Success, null);
            } else {
               logger.warn("Exception encountered during callback handling", e);
               super.invoke(VcTaskStatus.Error, e);
            }
         }
      }

      private void handleVgpuPoweroffCallback(VcTaskStatus status) {
         // The only caller passes Success, so in practice the decision depends on a non-blank
         // profile id and isFastRefresh being false.
         if (status == VcTaskStatus.Success
             && StringUtils.isNotBlank(vgpuProfileID) && !isFastRefresh) {
            vcConnection.commitVGpuSlotsForPowerOff(vm.getHost(), vmMoid,
               vgpuProfileID);
         }
      }
   }

   public WaitThenPowerOffCloneAction(
      Task parentTask,
      IVcConnection vcConnection,
      String rpMoid
   ) {
      // Constructors chain toward the last one, defaulting isDelete and isFastRefresh to false and
      // the wait to DEFAULT_WAIT_TIME_IN_MIN.
      this(parentTask, vcConnection, rpMoid, false, DEFAULT_WAIT_TIME_IN_MIN);
   }

   public WaitThenPowerOffCloneAction(
      Task parentTask,
      IVcConnection vcConnection,
      String rpMoid,
      boolean isDelete
   ) {
      this(parentTask, vcConnection, rpMoid, isDelete, DEFAULT_WAIT_TIME_IN_MIN);
   }

   public WaitThenPowerOffCloneAction(
      Task parentTask,
      IVcConnection vcConnection,
      String rpMoid,
      boolean isDelete,
      int waitTimeoutInMin
   ) {
     this(parentTask, vcConnection, rpMoid, isDelete, waitTimeoutInMin, false);
   }

   public WaitThenPowerOffCloneAction(
      Task parentTask,
      IVcConnection vcConnection,
      String rpMoid,
      boolean isDelete,
      int waitTimeoutInMin,
      boolean isFastRefresh
   ) {
      super(parentTask, vcConnection, rpMoid);
      this.isDelete = isDelete;
      this.waitTimeoutInMin = waitTimeoutInMin;
      // The callback is created here but reads vmMoid, vm and vgpuProfileID only when invoked,
      // which is after execute has set them.
      vcCallback = new WaitThenPowerOffCloneCallback(this);
      mSharesNum = 60;
      this.isFastRefresh = isFastRefresh;

      if (logger.isDebugEnabled()) {
         logger.debug(
            "Creating a new WaitThenPowerOffClone for Task " + parentTask);
      }
   }

   @Override
   public void execute(ActionInParam actionParams)
      throws CPException {
      if (logger.isDebugEnabled()) {
         logger.debug("Executing action " + this);
      }

      Assert.notNull(actionParams, "Null input parameter passed.");

      Assert.that(actionParams instanceof ExecuteParam,
         "ActionInParam is of the wrong type: "
             + actionParams.getClass().getName());
      ExecuteParam param = (ExecuteParam) actionParams;
      vmMoid = param.getVmMoId();
      vmName = param.getVmName();
      Assert.notNull(vmMoid, "Null vm moid passed.");
      try{
         vm = vcConnection.getVirtualMachineByMoid(vmMoid);
         Assert.notNull(vm, "VM not found: " + vmMoid);
         vgpuProfileID = vm.getVgpuProfileId();
         // An already powered-off VM skips the wait, but the direct Success call still goes
         // through the callback, so vGPU slots are committed the same way.
         if (!vcConnection.isVmPoweredOff(vmMoid)) {
            vcConnection.waitForPowerOff(vmMoid, vcCallback,
                    waitTimeoutInMin * 60);
         } else {
            vcCallback.invoke(VcTaskStatus.Success, null);
         }
      } catch (CPException e) {
         // The same delete-workflow rule as in the callback applies to exceptions thrown while
         // looking up the VM or starting the wait.
         if (e instanceof CPVcObjectNotFoundException && isDelete) {
            String msg = String.format("Getting ObjectNotFound exception " +
                   "while WaitThenPowerOffCloneAction, for vm: "
                     + vmMoid+ " [" + vmName + "] but since " +
                   "this is delete workflow treat it as success.");
            logger.info(msg);
            vcCallback.invoke(VcTaskStatus.Success, null);
         } else {
            logger.error("Hit an error in waiting for clone to shut down", e);
            vcCallback.invoke(VcTaskStatus.Error, e);
         }
      }
   }
}
