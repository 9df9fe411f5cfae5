/*
 * Shuts down the guest OS of one VM as a step of a workflow task. execute reads the VM moid from
 * its ExecuteParam. If vCenter reports the VM powered off, it skips the shutdown. Otherwise it
 * polls the guest tools status through vcConnection until the tools report running, then issues a
 * guest shutdown. Each path through the try block reports Success through vcCallback, including a
 * caught CPException. The isDelete flag set at construction only changes how a missing VM is
 * logged.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcObjectNotFoundException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

import org.apache.commons.lang3.StringUtils;

/**
 * Shuts down the guest of a VM once its VMware tools are running.
 */
public class ShutdownVmAction extends VcAction {

   private final static CPLogger logger = new CPLogger(ShutdownVmAction.class);

   /**
    * Set from the ExecuteParam at the start of each execute call and used in every later log
    * message.
    */
   private String vmMoid;
   /**
    * When true, a CPVcObjectNotFoundException is logged at info level as an expected outcome
    * rather than as a warning with its stack trace.
    */
   private boolean isDelete;

   /**
    * Carries the moid of the VM to shut down; the constructor rejects a null or empty id, so
    * execute can rely on it.
    */
   public static class ExecuteParam implements ActionInParam {
      private final String moid;

      public ExecuteParam(final String vmMoId) {
         Assert.that(StringUtils.isNotEmpty(vmMoId), "vmMoId should not be null!");
         this.moid = vmMoId;
      }

      public String getVmMoId() {
         return this.moid;
      }
   }

   public ShutdownVmAction(
         final Task parentTask,
         final IVcConnection vcConnection,
         final String rpMoid) {
      // Defaults to the non-delete workflow, so a missing VM is reported as a warning.
      this(parentTask, vcConnection, rpMoid, false);
   }

   public ShutdownVmAction(
         final Task parentTask,
         final IVcConnection vcConnection,
         final String rpMoid,
         final boolean isDelete) {
      super(parentTask, vcConnection, rpMoid);
      this.isDelete = isDelete;
      mSharesNum = 20;
      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new ShutdownVmAction for Task " + parentTask);
      }
   }

   @Override
   public void execute(final ActionInParam actionParams) throws CPException {

      // Get the action parameters
      Assert.notNull(actionParams, "Null parameter passed.");
      Assert
            .that(actionParams instanceof ExecuteParam, "actionParams is of the wrong type: " + actionParams.getClass().getName());
      final ExecuteParam param = (ExecuteParam) actionParams;
      Assert.that(StringUtils.isNotEmpty(param.getVmMoId()), "Set VM Id before calling this method.");

      vmMoid = param.getVmMoId();
      try {
         String toolsRunningStatus = null;

         // wait for the tools to be running: up to 60 checks, 2s apart
         if (!vcConnection.isVmPoweredOff(vmMoid)) {
            if (logger.isDebugEnabled()) {
               logger.debug("About to shut down VM:" + vmMoid);
            }

            int count = 0;
            final int maxRetry = 60;
            // count is declared outside the loop so the check below can tell the two exits apart:
            // a break leaves count below 60, while 60 failed checks leave it equal to maxRetry. In
            // the worst case this waits about 60 x 2s = 120s.
            for (; count < maxRetry; count++) {
               // get the tools running status
               toolsRunningStatus =
                     vcConnection.getSingleProperty(vmMoid, MoType.VIRTUAL_MACHINE, "guest.toolsRunningStatus", String.class);

               if (StringUtils.equals("guestToolsRunning", toolsRunningStatus)) {
                  // A guest shutdown needs running VMware tools inside the VM, which is why the
                  // status is polled first; the loop ends as soon as the request is sent.
                  vcConnection.shutdownGuest(vmMoid);
                  break;
               } else {
                  try {
                     // sleep for 2s
                     Thread.sleep(2000);
                  } catch (final InterruptedException ie) {
                     logger.warn("Thread interrupted while sleep.", ie);
                     // Restores the interrupt flag that catching InterruptedException cleared, so
                     // code further up the stack can still see it.
                     Thread.currentThread().interrupt();
                  }
               }
            }

            // in case after multiple retries VMware tools is not running
            if (count == maxRetry) {
               // No shutdown was issued in this case, and the action still falls through to report
               // Success.
               logger.warn("ShutdownVMAction failed for " + vmMoid + " as Vmware tools" + " is not running after mutliple retries.");
            }
         } else {
            // Go ahead with success if VM is already off.
            if (logger.isDebugEnabled()) {
               logger.debug("Will not shut down VM:" + vmMoid + " as it is already on powered off state.");
            }
         }
         vcCallback.invoke(VcTaskStatus.Success, null);
      } catch (final CPException e) {

         String msg = null;

         // a VM that no longer exists counts as success in the delete workflow
         if (e instanceof CPVcObjectNotFoundException && isDelete) {
            msg = String.format("Getting ObjectNotFound exception while ShutdownVmAction, for vm: " + vmMoid
                  + " but since this is delete workflow treat it as success.");
            logger.info(msg);
            vcCallback.invoke(VcTaskStatus.Success, null);
         } else {
            msg = String.format("Error: fail to execute ShutdownVmAction, for vm: " + vmMoid);
            logger.warn(msg, e);
            vcCallback.invoke(VcTaskStatus.Success, null);
         }
      }
   }

}
