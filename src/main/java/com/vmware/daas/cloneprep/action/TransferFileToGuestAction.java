/*
 * Copies a file from sourceFilePath into a guest VM at guestFilePath through the vCenter
 * connection, and retries until a push reports success. The constructor checks and keeps the paths
 * and the guest credentials. execute takes the VM moid from an ExecuteParam, builds name/password
 * authentication, and calls pushGuestFile up to maxRetries times with a one-minute pause between
 * attempts. The outcome is reported once through vcCallback, either as Success or as Error
 * carrying a CPException.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.NamePasswordAuthentication;

import java.util.concurrent.TimeUnit;

public class TransferFileToGuestAction extends VcAction {

   private final static CPLogger logger = new CPLogger(
         TransferFileToGuestAction.class);

   public static class ExecuteParam implements ActionInParam {
      private String vmMoid;

      public ExecuteParam(String vmMoid) {
         this.vmMoid = vmMoid;
      }

      public String getVmMoId() {
         return this.vmMoid;
      }
   }

   private String userName;
   private String password;
   private String sourceFilePath;
   private String guestFilePath;

   /**
    * Attempt count for execute: with 10, a push that fails every time is tried ten times, and the
    * error is reported after the tenth attempt.
    */
   final int maxRetries = 10;

   public TransferFileToGuestAction(Task parentTask, IVcConnection vcConnection,
         String rpMoid, String userName, String password,
         String sourceFilePath, String guestFilePath) {
      super(parentTask, vcConnection, rpMoid);
      // All four values must be non-null and non-empty, so execute uses them without further
      // checks.
      Assert.notNullOrEmpty(sourceFilePath, "Source file path is missing");
      Assert.notNullOrEmpty(guestFilePath, "Guest file path is missing");
      Assert.notNullOrEmpty(userName, "Guest VM credential is missing");
      Assert.notNullOrEmpty(password, "Guest VM credential is missing");
      this.mSharesNum = 20;
      this.userName = userName;
      this.password = password;
      this.sourceFilePath = sourceFilePath;
      this.guestFilePath = guestFilePath;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      // The casts and the moid lookup below depend on these checks: the parameter must be a
      // non-null ExecuteParam holding a non-null moid.
      Assert.notNull(actionParams, "Null parameter passed.");
      Assert
            .that(
                  actionParams instanceof ExecuteParam,
                  "ActionInParam is of the wrong type: "
                        + actionParams.getClass().getName());
      ExecuteParam param = (ExecuteParam) actionParams;
      String vmMoId = param.getVmMoId();
      Assert.notNull(vmMoId, "NULL VM passed for TransferFileToGuestAction");

      NamePasswordAuthentication auth = new NamePasswordAuthentication();
      auth.setUsername(this.userName);
      auth.setPassword(this.password);
      // The guest login is made as a non-interactive session with the stored user name and
      // password.
      auth.setInteractiveSession(false);

      boolean isTransferSuccessful = false;

      // Each pass makes one push. A true result breaks out before the pause, while a false result
      // or an exception before the last attempt falls through to the one-minute sleep and then the
      // next pass.
      for (int retry = 1; retry <= maxRetries; retry++) {
         try {
            isTransferSuccessful = this.vcConnection.pushGuestFile(vmMoId,
                  auth, this.sourceFilePath, this.guestFilePath, true);
            if (isTransferSuccessful) {
               break;
            }
         } catch (Exception e) {
            logger
                  .error(
                        "Error while transferring file to guest VM (moid = {}): {}, attempt: {}, max attempts: {}",
                        vmMoId, e.getMessage(), retry, maxRetries);
            // An exception on the final attempt ends execute at once with an Error that keeps the
            // exception as its cause, so the check after the loop is not reached.
            if (retry == maxRetries) {
               String eMessage = String.format(
                     "Unable to transfer PS file to guest VM (moid = %s)",
                     vmMoId);
               vcCallback.invoke(VcTaskStatus.Error, new CPException(eMessage,
                     e));
               return;
            }
         }
         try {
            TimeUnit.MINUTES.sleep(1);
         } catch (InterruptedException e) {
            logger.debug("Interrupted while sleeping. Continuing");
            // With the interrupt flag set again, each later sleep in this loop throws straight
            // away, so the remaining attempts follow each other without the one-minute pause.
            Thread.currentThread().interrupt();
         }
      }

      // Success is reported only when some attempt returned true. If every attempt failed and the
      // last one returned false, an error without a cause is reported here.
      if (!isTransferSuccessful) {
         String eMessage = String.format(
               "Unable to transfer PS file to guest VM (moid = %s)", vmMoId);
         vcCallback.invoke(VcTaskStatus.Error, new CPException(eMessage));
      } else {
         vcCallback.invoke(VcTaskStatus.Success, null);
      }
   }
}
