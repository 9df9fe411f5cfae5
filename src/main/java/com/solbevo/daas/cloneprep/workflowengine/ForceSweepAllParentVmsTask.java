/*
 * Force-deletes every parent VM found on the hosts of the selected clusters of one VC by running
 * one ForceSweepParentVmTask per parent VM. The constructor resolves the VC connection from its
 * config, validates the version and calls build. Build queries clusters, hosts and parent VMs at
 * that moment and wraps the subtasks in a single action. The number of parent VMs found is kept
 * for getNumOfParents, and the task's total shares come from that one action.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.action.NoOpAction;
import com.solbevo.daas.cloneprep.cache.CPComputeResource;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.solbevo.daas.vimclient.VcVersion;
import com.solbevo.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Task to force sweep all parent VMs.
 */
public class ForceSweepAllParentVmsTask extends ProgressRegisterableTask implements ActionListGenerator {

   private static final CPLogger log = new CPLogger(ForceSweepAllParentVmsTask.class);

   private final IVcConnection vcConnection;
   private final String clusterMoid;

   /**
    * Stays 0 until build runs. The constructor calls build, so after construction it holds the
    * count from that query, and each later build call overwrites it.
    */
   private int numOfParentVms = 0;

   /**
    * Parametrized constructor.
    *
    * @param request
    *           placing the delete operation.
    * @param vcConfig
    *           vc connection config.
    * @param clusterMoid
    *           if applicable or null.
    * @throws CPException
    */
   public ForceSweepAllParentVmsTask(Request request, VimClientConfig vcConfig, String clusterMoid)
         throws CPException {

      super(request);

      Assert.notNull(request, "Request is null");
      Assert.notNull(vcConfig, "vcConfig is null");

      this.clusterMoid = clusterMoid;
      vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
      Assert.notNull(vcConnection, "vcConnection is null");

      VcVersion version = vcConnection.getVcVersion();
      version.validateVersionSupport();
      addActionLinks(build(version));

      final TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      this.setTaskState(taskDo);
   }

   private ActionLink createActionLinkForDeleteParentVmsTask() throws CPException {

      List<ForceSweepParentVmTask> subTasks = new ArrayList<ForceSweepParentVmTask>();

      Set<CPComputeResource> clusters = vcConnection.getAllClusterComputeResources();

      // Because && binds tighter than ||, a cluster is kept either when it is not skip-maintenance
      // and no clusterMoid was given, or when its moid equals clusterMoid ignoring case. With a
      // null clusterMoid, equalsIgnoreCase returns false, so only the first test applies.
      Set<String> hosts = clusters.stream()
            .filter(c -> !c.isSkipMaintenance() && (this.clusterMoid == null) ||
                  c.getMoid().equalsIgnoreCase(this.clusterMoid))
            .map(c -> c.getHosts()).flatMap(Collection::stream).collect(Collectors.toSet());

      Set<String> parentVms = vcConnection.findAllParentVmsForHosts(null, hosts);

      for (String parentMoid : parentVms) {
         // Each subtask is given a null replica moid, so it is driven by the parent moid alone.
         ForceSweepParentVmTask task = new ForceSweepParentVmTask(this.request, vcConnection, null, parentMoid);
         subTasks.add(task);
      }
      numOfParentVms = subTasks.size();

      ActionLink actionLink = null;
      // With no parent VMs, the task still gets one no-op action, so it has an action list and
      // shares to complete with.
      if (subTasks.isEmpty()) {
         actionLink = NoOpAction.constructSimpleNoOpAction(this);
         if (log.isDebugEnabled()) {
            log.debug("{} has no parent vm to sweep for VC {}.", this.getClass().getSimpleName(),
                  vcConnection.getVcConfig().getServiceUrl());
         }
      } else {
         // All subtasks are run through one ExecuteMultipleTasksAction on the OTHER service
         // endpoint.
         ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
               subTasks.toArray(new ForceSweepParentVmTask[subTasks.size()]), ServiceEndPoint.OTHER);

         actionLink = new ActionLink(action, null /* pre-execute */, null, null);
         if (log.isDebugEnabled()) {
            log.debug("{} has {} parent vm(s) to sweep for VC {}.", this.getClass().getSimpleName(), numOfParentVms,
                  vcConnection.getVcConfig().getServiceUrl());
         }
      }

      return actionLink;
   }

   public int getNumOfParents() {
      return numOfParentVms;
   }

   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      version.validateVersionSupport();

      List<ActionLink> actionLinks = new ArrayList<ActionLink>();
      actionLinks.add(createActionLinkForDeleteParentVmsTask());

      return actionLinks;
   }
}
