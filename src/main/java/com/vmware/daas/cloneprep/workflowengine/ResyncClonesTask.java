/*
 * Builds a two-step resync job for a batch of clones on one vCenter. The constructor checks the
 * CloneResyncSpec, gets a connection from the shared VcConnectionFactory, computes the isLC flag
 * once and registers the links returned by build. The first link runs a single PrimeResourcesTask
 * over the priming spec derived from the resync spec. The second link runs one
 * ResyncSingleCloneWrapperTask per clone spec, and every one of them gets the same connection,
 * isLC flag and parent request. Progress shares are totalled only after both links are added.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.ProvisioningSelector;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.SingleCloneResyncSpec;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ResyncClonesTask extends ProgressRegisterableTask implements ActionListGenerator {
   private final IVcConnection vcConnection;
   private final ServiceEndPoint srvEndpoint;
   private final CloneResyncSpec resyncSpec;
   private final boolean isLC;
   private String rpMoid;

   public ResyncClonesTask(Request request, CloneResyncSpec resyncSpec) throws CPException {
      super(request);

      Assert.notNull(resyncSpec, "CloneResyncSpec must not be null");
      Assert.notNull(resyncSpec.newMasterVmSpec, "NewMasterVmSpec must not be null");
      this.resyncSpec = resyncSpec;

      Assert.notNull(resyncSpec.computeSpec, "CloneResyncSpec contain null computeSpec");
      String resourcePoolId = resyncSpec.computeSpec.resourcePoolMoId;
      // The resource pool id must be non-empty because rpMoid is set from it and each wrapper task
      // looks up its resync folder from this same pool id.
      Assert.that(StringUtils.isNotEmpty(resourcePoolId), "ResourcePoolId must be supplied");
      Assert.notNull(resyncSpec.storageSpec, "StorageSpec must be supplied.");
      Assert.notNull(resyncSpec.vcConnSpec, "VcConnectionSpec is null");

      VcConfig.VcConnectionSpec vcSpec = resyncSpec.vcConnSpec;
      Assert.notNull(resyncSpec.vcConnSpec.vcConnId, "VcConnectionSpec has null connection Id");

      // Client settings come straight from the connection spec; a null parentsDisabled is passed
      // as false because Boolean.TRUE.equals(null) is false.
      VimClientConfig vcConfig = new VimClientConfig(
              vcSpec.vcConnId.urlEndPoint,
              vcSpec.vcConnId.userName,
              vcSpec.password,
              true,
              vcSpec.sslCertThumbprint,
              vcSpec.sslCertThumbprintAlgo,
              vcSpec.computePolicies,
              vcSpec.featureSet,
              Boolean.TRUE.equals(vcSpec.parentsDisabled));
      srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other, resyncSpec.vcConnSpec.vcConnId.urlEndPoint);

      vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
      Assert.notNull(vcConnection, "Unable to retrieve IVcConnection from factory.");
      // The version check runs before isLC is computed and before any sub-task is constructed.
      vcConnection.getVcVersion().validateVersionSupport();

      rpMoid = resyncSpec.computeSpec.resourcePoolMoId;
      // isLC is decided once here and handed to the priming task and to every wrapper task, so all
      // sub-tasks of this job use the same provisioning mode.
      isLC = ProvisioningSelector.isLC(vcConnection, resyncSpec, resyncSpec.singleCloneSpecs, resyncSpec.newMasterVmSpec);
      // build must run after vcConnection, srvEndpoint and isLC are assigned, because both link
      // factories read these fields.
      addActionLinks(build(vcConnection.getVcVersion()));

      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      // Shares are summed over the actions that addActionLinks has just registered, so this has to
      // follow it.
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      setTaskState(taskDo);

   }

   /**
    * Wraps exactly one PrimeResourcesTask in a multi-task action; the last argument is the
    * negation of isLC, so an isLC job passes false.
    */
   private ActionLink createActionLinkForPrimeInternalVmsTask() throws CPException {
      ResourcePrimingSpec primeSpec = Util.toPrimingSpec(resyncSpec);
      final PrimeResourcesTask primeTask =
         new PrimeResourcesTask(this.getRequest(), primeSpec, resyncSpec.markAsPrimed, !isLC);

      final ExecuteMultipleTasksAction action =
         new ExecuteMultipleTasksAction(this, new Task[] { primeTask }, srvEndpoint);

      final ActionLink actionLink = new ActionLink(action, null, null, null);
      return actionLink;
   }

   /**
    * Creates one wrapper task per SingleCloneResyncSpec, in array order, all in a single action.
    * An empty array gives an action with no tasks, and a null array throws NullPointerException in
    * the for-each loop.
    */
   private ActionLink createActionLinkForResyncSingleCloneWrapperTask() throws CPException {
      final SingleCloneResyncSpec[] cloneSpecs = resyncSpec.singleCloneSpecs;
      final List<ResyncSingleCloneWrapperTask> subTasks = new ArrayList<>();

      for (SingleCloneResyncSpec cloneSpec : cloneSpecs) {
         final ResyncSingleCloneWrapperTask subTask = new ResyncSingleCloneWrapperTask(this.getRequest(), vcConnection, isLC, resyncSpec, cloneSpec);
         subTasks.add(subTask);
      }

      // This local endpoint has the same type and URL as the srvEndpoint field, so the two compare
      // equal under ServiceEndPoint.equals.
      final ServiceEndPoint srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other, resyncSpec.vcConnSpec.vcConnId.urlEndPoint);
      final ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
            (ResyncSingleCloneWrapperTask[]) subTasks.toArray(new ResyncSingleCloneWrapperTask[subTasks.size()]), srvEndpoint);

      final ActionLink actionLink = new ActionLink(action, null, null, null);
      return actionLink;
   }

   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      version.validateVersionSupport();

      final List<ActionLink> links = new ArrayList<>();
      links.add(createActionLinkForPrimeInternalVmsTask());
      links.add(createActionLinkForResyncSingleCloneWrapperTask());

      return links;
   }
}
