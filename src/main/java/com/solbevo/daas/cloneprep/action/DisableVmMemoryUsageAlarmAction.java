/*
 * Disables the memory-usage alarm for a parent VM as a best-effort step. execute validates its
 * input and calls disableMemoryAlarm directly. It logs and drops any exception, then reports
 * Success through vcCallback on every path that returns.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;

public class DisableVmMemoryUsageAlarmAction extends VcAction {
   private static final CPLogger logger = new CPLogger(DisableVmMemoryUsageAlarmAction.class);
   private String parentVmMoId;

   // Input parameter
   public static class ExecuteParam implements ActionInParam {
      private String parentVmMoId;

      public ExecuteParam(String parentVmMoId) {
         // Only null is rejected here; an empty MoId is accepted.
         Assert.notNull(parentVmMoId, "Invalid parent VM MoId");
         this.parentVmMoId = parentVmMoId;
      }

      public String getParentVmMoId() {
         return parentVmMoId;
      }
   }

   public DisableVmMemoryUsageAlarmAction(Task parentTask, IVcConnection vcConnection,
                                          String resourcePoolMoId) {
      // No callback is installed, so vcCallback is whatever VcAction provides.
      super(parentTask, vcConnection, resourcePoolMoId);
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      // The try also covers the parameter checks, so even invalid input ends with a Success
      // report.
      try {
         Assert.notNull(actionParams, "Null parameter passed.");
         Assert.that(actionParams instanceof ExecuteParam,
               "ActionInParam is of the wrong type: " + actionParams.getClass().getName());

         ExecuteParam params = (ExecuteParam) actionParams;

         Assert.notNull(params.getParentVmMoId(), "Parent Vm MoId is null");
         parentVmMoId = params.getParentVmMoId();
         if (logger.isDebugEnabled()) {
            logger.debug("Execute DisableVmMemoryUsageAlarmAction on parentVm: " + parentVmMoId);
         }

         vcConnection.disableMemoryAlarm(parentVmMoId);
      }  catch (Exception e) {
         // Catching all exceptions and move on to next step
         logger.debug("Failed to disable VmMemoryUsageAlarm for parent VM: " + parentVmMoId, e);
      }
      // This runs after the try/catch, so completion is reported synchronously with Success and a
      // null result, whatever happened above.
      vcCallback.invoke(VcTaskStatus.Success, null);
   }
}
