/*
 * Provisions full clones by building one action that holds a CreateSingleFullCloneTask for each
 * single clone spec, with all of them sharing one vCenter connection and the provisioning spec.
 * The constructor validates the spec and obtains the connection, but it leaves the version check
 * to build. Unlike ProvisionClonesTask, there is no priming step and no linked-clone decision.
 * Total shares are summed from the single built action after it has been added.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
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
 * The task to provision one or more full clones.
 *
 */
public class ProvisionFullClonesTask
        extends ProgressRegisterableTask
        implements ActionListGenerator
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
      * Constructor.
      * @param request The request for the task
      * @param provSpec The provisioning spec
      * @throws CPException
      */
     public ProvisionFullClonesTask(
             final Request request,
             final CloneProvisioningSpec provSpec)
             throws CPException
     {
         super(request);
         Assert.that(StringUtils.isNotEmpty(requestId), "RequestId must be supplied");
         Assert.notNull(provSpec, "ProvisioningSpec must not be null");
         this.provSpec = provSpec;
         Assert.notNull(provSpec.masterVmSpec, "MasterVmSpec must not be null");
         Assert.notNull(provSpec.computeSpec, "ProvisioningSpec contain null computeSpec");
         this.resourcePoolId = provSpec.computeSpec.resourcePoolMoId;
         // The checks match ProvisionClonesTask, except that folderMoid is neither read nor stored
         // here.
         Assert.that(StringUtils.isNotEmpty(resourcePoolId), "ResourcePoolId must be supplied");
         Assert.notNull(provSpec.storageSpec, "StorageSpec must be supplied.");
         Assert.notNull(provSpec.vcConnSpec, "VcConnectionSpec is null");
         VcConfig.VcConnectionSpec vcSpec = provSpec.vcConnSpec;
         // vcConnId must be non-null because urlEndPoint and userName are read from it next, and
         // the action builder reads urlEndPoint again.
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
         // The version is not checked here; build checks it before creating any task, so an
         // unsupported vCenter still fails during construction.
         VcVersion version = this.vcConnection.getVcVersion();
         addActionLinks(this.build(version));
         // - Set intial shares for multiple full clone provision task
         TaskStateDo taskDo = new BaseTaskStateDo(
                 UUID.randomUUID().toString(),
                 this.getClass().getSimpleName());
         // Computed after addActionLinks so that it reflects the full clone action; with no clone
         // specs, that action has no tasks.
         taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
         setTaskState(taskDo);
     }

     /**
      * Create the action link to handle creating full clone tasks.  Given the set of
      * single clone full specs create the full clone creation task and add them to be run as a
      * single ExecuteMultipleTasksAction.
      *
      * @return the action link running the full clone tasks
      */
     private ActionLink createActionLinkForCreateSingleFullCloneTasks() throws CPException {
         // singleCloneSpecs is iterated without a null check, so a null array throws here; an
         // empty array yields an action with no tasks.
         SingleCloneCreationSpec[] cloneSpecs = provSpec.singleCloneSpecs;
         List<CreateSingleFullCloneTask> subTasks = new ArrayList<CreateSingleFullCloneTask>();
         for (SingleCloneCreationSpec cloneSpec : cloneSpecs) {
             // Each task receives the shared connection, the whole provisioning spec and its own
             // clone spec; no linked-clone flag is passed.
             CreateSingleFullCloneTask subTask =
                 new CreateSingleFullCloneTask(
                     this.getRequest(), vcConnection, provSpec, cloneSpec);
             subTasks.add(subTask);
         }
         ServiceEndPoint srvEndpoint =
                 new ServiceEndPoint(
                     ServiceEndPoint.ServiceEndPointType.Other,
                     provSpec.vcConnSpec.vcConnId.urlEndPoint);
         // One action holds every full clone task, in the same order as the clone specs.
         ExecuteMultipleTasksAction action =
                 new ExecuteMultipleTasksAction(
                         this,
                         subTasks.toArray(new CreateSingleFullCloneTask[subTasks.size()]),
                         srvEndpoint);
         ActionLink actionLink = new ActionLink(action, null, null, null);
         return actionLink;
     }

     @Override
     public List<ActionLink> build(final VcVersion version) throws CPException {
         version.validateVersionSupport();
         List<ActionLink> actionLinks = new ArrayList<ActionLink>();
         // The list always holds this single action link.
         actionLinks.add(createActionLinkForCreateSingleFullCloneTasks());
         return actionLinks;
     }
 }
