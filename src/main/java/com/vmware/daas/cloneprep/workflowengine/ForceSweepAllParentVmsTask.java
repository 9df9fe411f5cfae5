/*
 * Finds parent VMs on the hosts of chosen clusters and sweeps each with its own
 * ForceSweepParentVmTask, all run from one ExecuteMultipleTasksAction. The constructor gets a
 * connection for the given config, checks the version, builds the single link and sets the task
 * state from the resulting action shares. When no parent VMs are found the link is a no-op
 * instead. numOfParentVms is set while that link is built, so getNumOfParents holds the count once
 * construction finishes.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.action.NoOpAction;
import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class ForceSweepAllParentVmsTask extends ProgressRegisterableTask implements ActionListGenerator {
   private static final CPLogger log = new CPLogger(ForceSweepAllParentVmsTask.class);

   private final IVcConnection vcConnection;
   private final String clusterMoid;
   /**
    * Stays 0 until the delete link is built, and stays 0 when no parent VMs are found.
    */
   private int numOfParentVms = 0;

   public ForceSweepAllParentVmsTask(Request request, VimClientConfig vcConfig, String clusterMoid) throws CPException {
      super(request);
      Assert.notNull(request, "Request is null");
      Assert.notNull(vcConfig, "vcConfig is null");
      // May be null; a null value makes the cluster filter below select every cluster not marked
      // to skip maintenance.
      this.clusterMoid = clusterMoid;
      vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
      Assert.notNull(vcConnection, "vcConnection is null");
      var version = vcConnection.getVcVersion();
      version.validateVersionSupport();
      addActionLinks(build(version));
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
      this.setTaskState(taskDo);
   }

   private ActionLink createActionLinkForDeleteParentVmsTask() throws CPException {
      List<ForceSweepParentVmTask> subTasks = new ArrayList<>();
      Set<CPComputeResource> clusters = vcConnection.getAllClusterComputeResources();
      // With a null clusterMoid, only clusters not marked to skip maintenance pass, because
      // equalsIgnoreCase(null) is false; with a moid, only the cluster matching it ignoring case
      // passes, whatever its skip flag. For clusters A (skip) and B with no moid, only B's hosts
      // are used, and a host in two clusters appears once.
      Set<String> hosts = clusters.stream()
            .filter(c -> (!c.isSkipMaintenance() && clusterMoid == null) || c.getMoid().equalsIgnoreCase(clusterMoid))
            .map(c -> c.getHosts())
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());
      Set<String> parentVms = vcConnection.findAllParentVmsForHosts(null, hosts);
      for (String parentMoid : parentVms) {
         // Each subtask gets a null replica moid and one parent moid, and builds its own links
         // when it is constructed.
         ForceSweepParentVmTask task = new ForceSweepParentVmTask(this.request, vcConnection, null, parentMoid);
         subTasks.add(task);
      }
      // Recorded before the branch so the debug message and getNumOfParents report the number of
      // subtasks created.
      numOfParentVms = subTasks.size();
      final ActionLink actionLink;
      if (subTasks.isEmpty()) {
         // An empty parent set still yields one link, so build always returns exactly one.
         actionLink = NoOpAction.constructSimpleNoOpAction(this);
         if (log.isDebugEnabled()) {
            log.debug("{} has no parent vm to sweep for VC {}.",
                  getClass().getSimpleName(), vcConnection.getVcConfig().getServiceUrl());
         }
      } else {
         ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
               subTasks.toArray(new ForceSweepParentVmTask[subTasks.size()]), ServiceEndPoint.OTHER);
         // No callbacks are needed because every subtask was built with its inputs already fixed.
         actionLink = new ActionLink(action, null, null, null);
         if (log.isDebugEnabled()) {
            log.debug("{} has {} parent vm(s) to sweep for VC {}.",
                  getClass().getSimpleName(), this.numOfParentVms, vcConnection.getVcConfig().getServiceUrl());
         }
      }
      return actionLink;
   }

   /**
    * Returns the count set during build, which the constructor runs.
    */
   public int getNumOfParents() {
      return numOfParentVms;
   }

   @Override
   public List<ActionLink> build(VcVersion vcVersion) throws CPException {
      vcVersion.validateVersionSupport();
      List<ActionLink> actionLinks = new ArrayList<>();
      actionLinks.add(createActionLinkForDeleteParentVmsTask());
      return actionLinks;
   }
}
