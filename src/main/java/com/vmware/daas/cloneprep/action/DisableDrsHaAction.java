/*
 * Reconfigures the cluster that holds a parent VM through VC, using a cluster spec built for that
 * one VM, and never lets the outcome fail the action. execute checks the parameters, builds the
 * spec with VcUtil, and starts reconfigureClusterTask only when VcUtil says a change is needed.
 * Otherwise it calls the callback itself straight away. The callback always reports Success to the
 * base callback, logging a warning when the result is an exception.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.ClusterConfigSpecEx;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * This class executes the reconfigurecluster call to disable DRS and HA on the
 * parent VMs.
 */
public class DisableDrsHaAction extends VcAction {
   private static final CPLogger logger = new CPLogger(DisableDrsHaAction.class);

   private String parentVmMoId;
   private String clusterMoId;

   public static class ExecuteParam implements ActionInParam {
      private String parentVmMoId;
      private String clusterMoId;

      public ExecuteParam(String parentVmMoId, String clusterMoId) {
         Assert.that(!StringUtils.isEmpty(parentVmMoId), "Invalid parent VM MoId");
         Assert.that(!StringUtils.isEmpty(clusterMoId), "Invalid cluster MoId");
         this.parentVmMoId = parentVmMoId;
         this.clusterMoId = clusterMoId;
      }

      public String getParentVmMoId() {
         return this.parentVmMoId;
      }

      public String getClusterMoId() {
         return this.clusterMoId;
      }
   }

   /**
    * Both paths in execute end here: the VC-task path when the cluster is reconfigured, and the
    * direct call when no change is needed.
    */
   public class DisableDrsHaCallback extends VcCompletionCallback {

      public DisableDrsHaCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus status, Object result) {

         // The incoming status is ignored. A CPException result is logged and any other result is
         // not, but both are passed on as Success with a null result.
         if (result instanceof CPException) {
            logger.warn("Failed to set the drs/das cluster properties"
                  + " with error " + ((CPException) result).getMessage()
                  + " Consider this as success as this will be handled by ParentVmRecoverer.");
         }
         super.invoke(VcTaskStatus.Success, null);
      }
   }

   public DisableDrsHaAction(Task parentTask, IVcConnection vcConnection, String resourcePoolMoId) {
      super(parentTask, vcConnection, resourcePoolMoId);
      this.vcCallback = new DisableDrsHaCallback(this);
   }

   public void execute(ActionInParam actionParams)
         throws CPException {
      Assert.notNull(actionParams, "Null parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: " +
            actionParams.getClass().getName());
      ExecuteParam param = (ExecuteParam) actionParams;

      Assert.notNull(param.getParentVmMoId(), "Parent Vm MoId is null");
      parentVmMoId = param.getParentVmMoId();

      Assert.notNull(param.getClusterMoId(), "Cluster Vm MoId is null");
      clusterMoId = param.getClusterMoId();

      // Assert that this is not a canceled action
      Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");

      if (logger.isDebugEnabled()) {
         logger.debug("Execute DisableDrsHaAction on Cluster: " +
               clusterMoId + " parentVm:" + parentVmMoId);
      }

      // A one-element set, so the cluster spec is built for just this parent VM.
      Set<String> parentVmsPerCluster = new HashSet<String>();
      parentVmsPerCluster.add(parentVmMoId);

      ClusterConfigSpecEx spec = VcUtil.buildClusterConfigSpec(clusterMoId, vcConnection,
            parentVmsPerCluster, false);

      if (VcUtil.reconfigRequired(spec)) {
         vcConnection.reconfigureClusterTask(clusterMoId, spec, vcCallback);
      } else {
         logger.debug("Reconfig cluster not required for vm {}", parentVmMoId);
         // Called synchronously from execute, so completion is reported before execute returns
         // when no reconfiguration is needed.
         vcCallback.invoke(VcTaskStatus.Success, null);
      }
   }
}
