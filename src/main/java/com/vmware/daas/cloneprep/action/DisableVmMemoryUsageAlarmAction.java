/*
 * Disables the memory usage alarm for a parent VM with a direct call on the VC connection, then
 * reports the action complete at once. No VC task is started: execute calls disableMemoryAlarm
 * itself and then invokes the inherited callback with Success.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

/**
 * This class disables vm health alarm, particularly the memory usage alarm.
*/
public class DisableVmMemoryUsageAlarmAction extends VcAction {
   private static final CPLogger logger = new CPLogger(DisableVmMemoryUsageAlarmAction.class);

   private String parentVmMoId;

   public static class ExecuteParam implements ActionInParam {
      private String parentVmMoId;

      public ExecuteParam(String parentVmMoId) {
         Assert.notNull(parentVmMoId, "Invalid parent VM MoId");
         this.parentVmMoId = parentVmMoId;
      }

      public String getParentVmMoId() {
         return this.parentVmMoId;
      }
   }

   public DisableVmMemoryUsageAlarmAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
      super(parentTask, vcConnection, rpMoid);
   }

   public void execute(ActionInParam actionParams) throws CPException {
      // The whole body sits inside the try, so parameter checks that throw an Exception are
      // swallowed as well. When that happens, parentVmMoId may still be null in the log message.
      try {
         Assert.notNull(actionParams, "Null parameter passed.");
         Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: " +
            actionParams.getClass().getName());

         ExecuteParam param = (ExecuteParam) actionParams;
         Assert.notNull(param.getParentVmMoId(), "Parent Vm MoId is null");
         parentVmMoId = param.getParentVmMoId();
         if (logger.isDebugEnabled()) {
            logger.debug("Execute DisableVmMemoryUsageAlarmAction on parentVm: " + parentVmMoId);
         }
         vcConnection.disableMemoryAlarm(parentVmMoId);
      } catch (Exception ex) {
         //Ignore any exception while disabling the memory alarm; the action still succeeds
         logger.debug("Failed to disable VmMemoryUsageAlarm for parent VM: " +
            parentVmMoId, ex);
      }
      // Reached on every path through the try/catch, so the action reports Success even when
      // disabling the alarm failed.
      vcCallback.invoke(VcTaskStatus.Success, null);
   }
}
