/*
 * Reconfigures a cluster's DRS/HA settings for a single parent VM, and the action always ends as a
 * success. execute validates its inputs and uses VcUtil to build a ClusterConfigSpecEx for a set
 * holding just that VM. It issues reconfigureClusterTask only when VcUtil reports that a change is
 * needed; otherwise it completes at once through the callback. DisableDrsHaCallback logs
 * CPException results and always forwards Success with a null result, so the workflow continues
 * whatever the cluster task returned.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.vcsubsystem.VcUtil;
import com.solbevo.daas.cloneprep.workflowengine.Task;
import com.solbevo.vim25hic.ClusterConfigSpecEx;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DisableDrsHaAction extends VcAction {
   private static final CPLogger logger = new CPLogger(
         DisableDrsHaAction.class);
   private String                   parentVmMoId;
   private String                   clusterMoId;

   /*
    * Class to encapsulate Execute method input parameters
    */
   public static class ExecuteParam implements ActionInParam {
      private String parentVmMoId;
      private String clusterMoId;

      public ExecuteParam(String parentVmMoId, String clusterMoId) {
         // Both MoIds must be non-null and non-empty when the parameter is constructed.
         Assert.that(!StringUtils.isEmpty(parentVmMoId), "Invalid parent VM MoId");
         Assert.that(!StringUtils.isEmpty(clusterMoId), "Invalid cluster MoId");
         this.parentVmMoId = parentVmMoId;
         this.clusterMoId = clusterMoId;
      }

      public String getParentVmMoId() {
         return parentVmMoId;
      }

      public String getClusterMoId() {
         return clusterMoId;
      }
   }

   // set cluster properties; failures are reported as success
   public class DisableDrsHaCallback extends VcCompletionCallback {

      public DisableDrsHaCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus status, Object result) {
         // Only CPException results are logged. The status itself is never inspected, so any other
         // failure passes silently.
         if (result instanceof CPException) {
            CPException e = (CPException)result;
            logger.warn("Failed to set the drs/das cluster "
                              + "properties with error "
                              + e.getMessage()
                              + " Consider this as success as this will be handled by ParentVmRecoverer.");
         }
         // Success with a null result is forwarded on every path; the real status and result never
         // reach the base callback.
         super.invoke(VcTaskStatus.Success, null);
      }
   }


   public DisableDrsHaAction(Task parentTask,IVcConnection vcConnection,
                                String resourcePoolMoId) {
      super(parentTask, vcConnection, resourcePoolMoId);
      // This replaces the base completion callback, so every outcome of this action is routed
      // through the success-forcing callback.
      vcCallback = new DisableDrsHaCallback(this);
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
         Assert.notNull(actionParams, "Null parameter passed.");
         Assert.that(actionParams instanceof ExecuteParam,
                  "ActionInParam is of the wrong type: "
                        + actionParams.getClass().getName());
         ExecuteParam params = (ExecuteParam) actionParams;
         Assert.notNull(params.getParentVmMoId(), "Parent Vm MoId is null");
         parentVmMoId = params.getParentVmMoId();
         Assert.notNull(params.getClusterMoId(), "Cluster Vm MoId is null");
         clusterMoId = params.getClusterMoId();
         // A canceled action must not issue a cluster reconfigure, so the cancel check runs before
         // any vCenter work.
         Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled,
                  "Executing a canceled action.");
         if (logger.isDebugEnabled()){
            logger.debug("Execute DisableDrsHaAction"
                  + " on Cluster: " + clusterMoId
                  + " parentVm:" + parentVmMoId);
         }
         // VcUtil takes a set of parent VMs; here it holds exactly one, the VM from the
         // parameters.
         Set<String> parentVmsPerCluster = new HashSet<String>();
         parentVmsPerCluster.add(parentVmMoId);
         ClusterConfigSpecEx spec = VcUtil.buildClusterConfigSpec(clusterMoId, vcConnection, parentVmsPerCluster, false);
         if (VcUtil.reconfigRequired(spec)) {
            vcConnection.reconfigureClusterTask(clusterMoId, spec, vcCallback);
         } else {
            logger.debug("Reconfig cluster not required for vm {}", parentVmMoId);
            // The callback runs synchronously on the caller's thread, before execute returns,
            // because no vCenter task is started.
            vcCallback.invoke(VcTaskStatus.Success, null);
         }
   }

}
