/*
 * Waits for a replica VM to reach a requested guest customization end state and then power off,
 * handing the wait to the inherited waitForInternalVmPostPowerOnOperations. The constructor reads
 * the customization and power-off timeouts from configuration and installs a custom completion
 * callback. execute must receive the VM's identifiers before the wait starts. The callback turns a
 * successful wait into success with no result and any other status into an error, replacing a
 * timeout result with a descriptive exception.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.TimeSpan;
import com.solbevo.daas.cloneprep.config.ConfigManager;
import com.solbevo.daas.cloneprep.config.NamedConfigKey;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;

public class WaitForReplicaVmAction extends WaitForInternalVmAction {

   private static final CPLogger logger = new CPLogger(
      WaitForReplicaVmAction.class);

   /**
    * Property path that selects the extra-config value under the replica customize-state key; the
    * superclass constructor receives it together with the Replica VM type.
    */
   private static final String replicaCustStatePropName = "config.extraConfig[\""
         + VcConstants.ExtraConfigKey.GUESTINFO_REPLICA_CUSTOMIZE_STATE
         + "\"].value";

   protected VcConstants.GUEST_CUSTOMIZATION_STATE custEndState;

   public class WaitForReplicaVmCallback extends VcAction.VcCompletionCallback {
      public WaitForReplicaVmCallback(
         VcAction action
      ) {
         super(action);
      }


      @Override
      public void invoke(
         VcTaskStatus status,
         Object result
      ) {

         // Success is forwarded with a null result, so any value the wait produced is dropped.
         if (status == VcTaskStatus.Success) {
            logger.debug("Replica " + vmMoId + " shut down successfully.");
            super.invoke(VcTaskStatus.Success, null);
            return;
         } else {
            // A timeout result is replaced by an exception naming the power-off timeout in seconds
            // and the VM, so the error the task sees is readable; other failures keep their
            // original result.
            if (status == VcTaskStatus.TimedOut) {
               result = new CPException("After waiting for " + powerOffTimeout
                     + " seconds replica " + vmMoId + " [" + vmName
                     + "] is still not powered off. Giving up!");
            }

            logger.error("Hit an error in waiting for replica vm",
               new Object[] {result });
            super.invoke(VcTaskStatus.Error, result);
         }
      }
   }

   public WaitForReplicaVmAction(
      Task parentTask,
      IVcConnection vcConnection,
      String rpMoid,
      VcConstants.GUEST_CUSTOMIZATION_STATE custEndState
   ) {
      super(parentTask, vcConnection, rpMoid, replicaCustStatePropName,
         VcConstants.VM_TYPE.Replica);

      this.custEndState = custEndState;
      // Both timeouts are stored as whole seconds from configured TimeSpan values and must be set
      // before execute starts the wait.
      TimeSpan tsCust = (TimeSpan) (ConfigManager
            .getProperty(NamedConfigKey.REPLICA_VM_CUSTOMIZATION_TIMEOUT));
      custTimeout = tsCust.getSeconds();

      TimeSpan tsPowerOff = (TimeSpan) ConfigManager
            .getProperty(NamedConfigKey.REPLICA_VM_POWER_OFF_TIMEOUT);
      powerOffTimeout = tsPowerOff.getSeconds();

      mSharesNum = 240;
      vcCallback = new WaitForReplicaVmCallback(this);

      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new WaitForReplicaVmAction for Task "
               + parentTask);
      }
   }

   @Override
   public void execute(
      ActionInParam actionParams
   )
         throws CPException {
      if (logger.isDebugEnabled()) {
         logger.debug("Executing action " + this);
      }

      Assert.notNull(actionParams, "Null input parameter passed.");

      Assert.that(actionParams instanceof ExecuteParam,
         "ActionInParam is of the wrong type: "
               + actionParams.getClass().getName());
      ExecuteParam param = (ExecuteParam) actionParams;
      // These inherited fields must be filled before the wait starts because the callback's log
      // and timeout messages read them.
      vmMoId = param.getVmMoId();
      vmName = param.getVmName();
      Assert.notNull(vmMoId, "replica vm moid is null");

      // A CPException thrown while starting the wait is routed into the same callback, so the task
      // sees one error path for synchronous and asynchronous failures.
      try {
         waitForInternalVmPostPowerOnOperations(custEndState);
      } catch (CPException e) {
         vcCallback.invoke(VcTaskStatus.Error, e);
      }
   }
}
