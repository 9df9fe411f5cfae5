/*
 * Treats sysprep as finished once the clone's guest host name equals the expected name given at
 * construction. execute polls that property every 30 seconds on the calling thread and gives up
 * after 15 minutes. Either way the outcome is reported through the inherited completion callback.
 * getHostName turns lookup failures into null, so a failed read is treated like a name that has
 * not changed yet.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

import java.util.concurrent.TimeUnit;

public class WaitForSysprepCompletionAction extends VcAction {
   private static final CPLogger logger = new CPLogger(
      WaitForSysprepCompletionAction.class);

   public static class ExecuteParam implements ActionInParam {
      private String vmMoId;

      public ExecuteParam(
         String vmMoId
      ) {
         this.vmMoId = vmMoId;
      }

      public String getVmMoId() {
         return vmMoId;
      }
   }

   private final int custTimeout;

   private final String hostName;

   public WaitForSysprepCompletionAction(
      Task parentTask,
      IVcConnection vcConnection,
      String vmName,
      String rpMoid
   ) {
      super(parentTask, vcConnection, rpMoid);
      // Timeout is fixed at 15 minutes, stored as 900 seconds.
      custTimeout = (int) TimeUnit.MINUTES.toSeconds(15);
      // The vmName argument is the host name the guest is expected to report once sysprep
      // finishes.
      hostName = vmName;

      mSharesNum = 360;
   }

   @Override
   public void execute(
      ActionInParam actionParams
   )
         throws CPException {
      logger.debug("Executing action {}", new Object[] {this });

      Assert.notNull(actionParams, "Null input parameter passed.");

      Assert.that(actionParams instanceof ExecuteParam,
         "ActionInParam is of the wrong type: "
               + actionParams.getClass().getName());
      ExecuteParam param = (ExecuteParam) actionParams;
      String vmMoId = param.getVmMoId();
      Assert.notNull(vmMoId, "Clone MOID is null");
      try {
         String currHostName = null;
         long custBeginTime = System.currentTimeMillis();

         // The assignment in the condition keeps the last value read for the log messages; a null
         // read never equals hostName, so polling continues.
         while (!hostName.equals(currHostName = getHostName(vmMoId)) ) {

            logger.debug("Current Clone host name is {}",
               new Object[] {currHostName });
            long currTime = System.currentTimeMillis();

            // Elapsed time is truncated to whole seconds and compared with a strict greater-than;
            // with checks at roughly 0, 30, …, 900 seconds, the check at 900 still passes, so
            // failure comes at about 930 seconds.
            if (TimeUnit.MILLISECONDS
                  .toSeconds(currTime - custBeginTime) > custTimeout) {
               throw new CPException("After waiting for " + custTimeout
                     + " seconds, clone VM name still has not changed to "
                     + hostName + ". Giving up!");
            }

            try {
               TimeUnit.SECONDS.sleep(30);
            } catch (InterruptedException e) {
               logger.debug(
                  "Thread interrupted while waiting for clone host name to change (WaitForSysprepCompletionAction)");
               // Restoring the interrupt flag makes later sleeps throw at once, so after an
               // interrupt the loop polls without pausing until the name matches or the timeout
               // passes.
               Thread.currentThread().interrupt();
            }
         }
         logger.debug("Sysprep is complete. Current Clone host name is {}",
            new Object[] {currHostName });
         // Success is reported with no result; the matched host name is only logged.
         vcCallback.invoke(VcTaskStatus.Success, null);
      } catch (CPException e) {
         logger.error("Hit an error in waiting for Clone host name change", e);
         vcCallback.invoke(VcTaskStatus.Error, e);
      }
   }

   private String getHostName(
      String vmMoId
   )
         throws CPVcSubsystemException, CPVcException {
      // Every CPException from the property read becomes null, so transient read failures keep the
      // loop polling and persistent ones end in the timeout error.
      try {
         return vcConnection.getSingleProperty(vmMoId,
            MoType.VIRTUAL_MACHINE, "guest.hostName", String.class);
      } catch (CPException e) {
         return null;
      }
   }
}
