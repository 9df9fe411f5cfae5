/*
 * Copies one file from a source path into a guest VM, signing in with a guest user name and
 * password given at construction. The outcome is reported through the inherited vcCallback rather
 * than a return value. execute builds a non-interactive NamePasswordAuthentication and calls
 * pushGuestFile up to maxRetries times, waiting one minute after each unsuccessful attempt. A true
 * result ends the loop with Success; an exception on the last attempt, or a false result from
 * every attempt, ends it with Error.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;
import com.solbevo.vim25hic.NamePasswordAuthentication;

import java.util.concurrent.TimeUnit;

public class TransferFileToGuestAction extends VcAction {

   private static final CPLogger logger = new CPLogger(TransferFileToGuestAction.class);

   private String userName;
   private String password;
   private String sourceFilePath;
   private String guestFilePath;

   /**
    * Ten attempts in all; if every attempt throws, the Error is reported on the tenth attempt
    * after nine one-minute waits.
    */
   final int maxRetries = 10;

   public TransferFileToGuestAction(Task parentTask, IVcConnection vcConnection,
         String rpMoid, String userName, String password, String sourceFilePath,
         String guestFilePath) {
      super(parentTask, vcConnection, rpMoid);

      // All four strings must be non-null and non-empty, so a missing path or credential is
      // rejected when the action is built rather than at transfer time.
      Assert.notNullOrEmpty(sourceFilePath, "Source file path is missing");
      Assert.notNullOrEmpty(guestFilePath, "Guest file path is missing");
      Assert.notNullOrEmpty(userName, "Guest VM credential is missing");
      Assert.notNullOrEmpty(password, "Guest VM credential is missing");

      mSharesNum = 20;
      this.userName = userName;
      this.password = password;
      this.sourceFilePath = sourceFilePath;
      this.guestFilePath = guestFilePath;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: "
            + actionParams.getClass().getName());

      ExecuteParam param = (ExecuteParam) actionParams;
      String vmMoId = param.getVmMoId();
      Assert.notNull(vmMoId, "NULL VM passed for TransferFileToGuestAction");

      NamePasswordAuthentication auth = new NamePasswordAuthentication();
      auth.setUsername(userName);
      auth.setPassword(password);
      auth.setInteractiveSession(false);

      boolean isTransferSuccessful = false;

      int retry;
      // retry counts from 1 so it can be logged directly as the attempt number and compared with
      // maxRetries.
      for (retry = 1; retry <= maxRetries; retry++) {
         try {
            isTransferSuccessful =
                  vcConnection.pushGuestFile(vmMoId, auth, sourceFilePath, guestFilePath, true);
            if (isTransferSuccessful) {
               break;
            }
         } catch (Exception e) {
            logger.error(
                  "Error while transferring file to guest VM (moid = {}): {}, attempt: {}, max attempts: {}",
                  vmMoId, e.getMessage(), retry, maxRetries);

            // Only an exception on the final attempt ends the method here, with the cause
            // attached; earlier exceptions fall through to the wait and the next attempt.
            if (retry == maxRetries) {
               String eMessage = String.format("Unable to transfer PS file to guest VM (moid = %s)",
                     vmMoId);
               vcCallback.invoke(VcTaskStatus.Error, new CPException(eMessage, e));
               return;
            }
         }
         // Reached after a false result or a non-final exception, because a successful transfer
         // has already left the loop.
         try {
            TimeUnit.MINUTES.sleep(1);
         } catch (InterruptedException e) {
            logger.debug("Interrupted while sleeping. Continuing");
            // Restoring the interrupt flag makes each later sleep throw at once, so the remaining
            // attempts run back to back without waiting.
            Thread.currentThread().interrupt();
         }
      }

      // Reached when every attempt returned false, so there is no exception cause to attach.
      if (!isTransferSuccessful) {
         String eMessage = String.format("Unable to transfer PS file to guest VM (moid = %s)",
               vmMoId);
         vcCallback.invoke(VcTaskStatus.Error, new CPException(eMessage));
      } else {
         vcCallback.invoke(VcTaskStatus.Success, null);
      }
   }
   public static class ExecuteParam implements ActionInParam {
      private String vmMoid;

      public ExecuteParam(String vmMoid) {
         this.vmMoid = vmMoid;
      }

      public String getVmMoId() {
         return vmMoid;
      }
   }
}
