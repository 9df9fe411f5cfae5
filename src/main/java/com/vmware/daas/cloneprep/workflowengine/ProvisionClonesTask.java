/*
 * Provisions clones in two steps on one vCenter connection: first a PrimeResourcesTask derived
 * from the provisioning spec, then one CreateSingleCloneWrapperTask for each single clone spec.
 * The constructor validates the spec, obtains and version-checks the connection, and decides once
 * whether the clones are linked clones. That decision reaches both steps: its negation becomes the
 * priming task's createParents, and every wrapper task receives it directly. Total shares are
 * computed from the actions only after they have been added.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.ProvisioningSelector;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
import com.vmware.daas.cloneprep.service.SingleCloneSpec;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * The task to provision one or more clones.
 *
 */
public class ProvisionClonesTask
        extends ProgressRegisterableTask implements ActionListGenerator
 {
     /**
      * The VC connection.
      */
     final private IVcConnection vcConnection;

     /**
      * The Provisioning spec.
      */
     final private CloneProvisioningSpec provSpec;

     /**
      * The destination/target ResourcePool ID.
      */
     final private String resourcePoolId;

     /**
      * The destination/target folder ID.
      */
     final private String folderMoId;

     /**
      * Flag to determine if this is a LC(Linked Clone).
      */
     final private boolean isLC;

     private InternalVmViewGenerator.ExistingInternalVmView postPrimedView;

     /**
      * Constructor.
      * @param request The request for the task
      * @param provSpec The provisioning spec
      * @throws CPException
      */
     public ProvisionClonesTask(
             final Request request,
             final CloneProvisioningSpec provSpec)
             throws CPException
     {
         super(request);
         Assert.that(StringUtils.isNotEmpty(requestId), "RequestId must be supplied");
         Assert.notNull(provSpec, "ProvisioningSpec must not be null");
         this.provSpec = provSpec;
         Assert.notNull(provSpec.masterVmSpec, "MasterVmSpec must not be null");
         // The asserts run in order and stop at the first failure; resourcePoolMoId is read only
         // after computeSpec is known to be non-null.
         Assert.notNull(provSpec.computeSpec, "ProvisioningSpec contain null computeSpec");
         this.resourcePoolId = provSpec.computeSpec.resourcePoolMoId;
         Assert.that(StringUtils.isNotEmpty(resourcePoolId), "ResourcePoolId must be supplied");
         // folderMoid is not asserted, so this field may be null.
         this.folderMoId = provSpec.folderMoid;
         Assert.notNull(provSpec.storageSpec, "StorageSpec must be supplied.");
         Assert.notNull(provSpec.vcConnSpec, "VcConnectionSpec is null");
         VcConfig.VcConnectionSpec vcSpec = provSpec.vcConnSpec;
         // vcConnId must be non-null because urlEndPoint and userName are read from it next, and
         // both action builders read urlEndPoint again.
         Assert.notNull(provSpec.vcConnSpec.vcConnId, "VcConnectionSpec has null connection Id");
         VimClientConfig vcConfig =
                 new VimClientConfig(
                         vcSpec.vcConnId.urlEndPoint,
                         vcSpec.vcConnId.userName,
                         vcSpec.password,
                         true,
                         vcSpec.sslCertThumbprint,
                         vcSpec.sslCertThumbprintAlgo,
                         vcSpec.computePolicies,
                         vcSpec.featureSet,
                         Boolean.TRUE.equals(vcSpec.parentsDisabled));
         this.vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
         Assert.notNull(this.vcConnection, "vcConnection is null");
         VcVersion version = this.vcConnection.getVcVersion();
         // Runs before isLC is computed and before build, so an unsupported vCenter fails before
         // any child task or connection lookup for priming happens.
         version.validateVersionSupport();
         // Compute isLC here, so that in createActionLinkForPrimeInternalVmsTask() it is
         // consistent.
         this.isLC = ProvisioningSelector.isLC(
           this.vcConnection, this.provSpec, (SingleCloneSpec[]) (Object) this.provSpec.singleCloneSpecs,
           this.provSpec.masterVmSpec);
         // build reads isLC, so isLC must already be assigned here; build also checks the version
         // a second time.
         addActionLinks(this.build(version));
         // - Set intial shares for multiple clone provision task
         TaskStateDo taskDo = new BaseTaskStateDo(
                 UUID.randomUUID().toString(),
                 this.getClass().getSimpleName());
         // Computed after addActionLinks, so the total covers both the priming action and the
         // clone action.
         taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
         setTaskState(taskDo);
     }

     /**
      * Create the action link to handle priming the internal vms that are involved as part of
      * this operation.
      *
      * @return the action link running the priming task
      */
     private ActionLink createActionLinkForPrimeInternalVmsTask()
             throws CPException
     {
         // The priming spec comes from the same provisioning spec. markAsPrimed becomes
         // tagAsPrimed, and createParents is the negation of isLC; for example, isLC false gives
         // createParents true.
         ResourcePrimingSpec primeSpec = Util.toPrimingSpec(provSpec);
         // PrimeResourcesTask obtains its connection through the factory from the priming spec's
         // connection spec and runs its own version check and build.
         PrimeResourcesTask primeTask =
                 new PrimeResourcesTask(
                         this.getRequest(),
                         primeSpec,
                         provSpec.markAsPrimed,
                         !isLC);
         ServiceEndPoint srvEndpoint =
                 new ServiceEndPoint(
                         ServiceEndPoint.ServiceEndPointType.Other,
                         provSpec.vcConnSpec.vcConnId.urlEndPoint);
         // The priming task is the only task in this action.
         ExecuteMultipleTasksAction action =
                 new ExecuteMultipleTasksAction(
                         this,
                         new Task[] {
                                 primeTask,
                         },
                         srvEndpoint);
         ActionLink actionLink = new ActionLink(action, null, null, null);
         return actionLink;
     }

     /**
      * Create the action link to handle creating single clone wrapper tasks.  Given the set of
      * single clone specs create the clone creation wrapper task and add them to be run as a single
      * ExecuteMultipleTasksAction to be run from the task.
      *
      * @return the action link running the clone wrapper tasks
      */
     private ActionLink createActionLinkForCreateSingleCloneWrapperTask()
             throws CPException
     {
         // singleCloneSpecs is iterated without a null check, so a null array throws here; an
         // empty array yields an action with no tasks.
         SingleCloneCreationSpec[] cloneSpecs = provSpec.singleCloneSpecs;
         List<CreateSingleCloneWrapperTask> subTasks = new ArrayList<CreateSingleCloneWrapperTask>();
         for (SingleCloneCreationSpec cloneSpec : cloneSpecs) {
             // Each wrapper receives the shared connection, the same isLC value and the whole
             // provisioning spec, along with its own clone spec.
             CreateSingleCloneWrapperTask subTask =
                     new CreateSingleCloneWrapperTask(
                     this.getRequest(), vcConnection, isLC, provSpec, cloneSpec);
             subTasks.add(subTask);
         }
         ServiceEndPoint srvEndpoint =
                 new ServiceEndPoint(
                         ServiceEndPoint.ServiceEndPointType.Other,
                         provSpec.vcConnSpec.vcConnId.urlEndPoint);

         ExecuteMultipleTasksAction action =
                 new ExecuteMultipleTasksAction(
                         this,
                         subTasks.toArray(new CreateSingleCloneWrapperTask [subTasks.size()]),
                         srvEndpoint);
         ActionLink actionLink = new ActionLink(action, null, null, null);
         return actionLink;
     }

     @Override
     public List<ActionLink> build(final VcVersion version) throws CPException {
         version.validateVersionSupport();
         List<ActionLink> actionLinks = new ArrayList<ActionLink>();
         // Priming is listed first, ahead of clone creation, so the list always has exactly two
         // links.
         actionLinks.add(createActionLinkForPrimeInternalVmsTask());
         actionLinks.add(createActionLinkForCreateSingleCloneWrapperTask());
         return actionLinks;
     }
 }
