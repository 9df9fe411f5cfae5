/*
 * Validates a clone provisioning spec, opens a VC connection and builds two action links: one
 * running a PrimeResourcesTask and one running a CreateSingleCloneWrapperTask per clone spec. The
 * isLC value from ProvisioningSelector is computed before build() and used by both links. It is
 * inverted into the prime task's createParents flag and passed to every wrapper task. Total shares
 * are summed from the actions once the links are attached.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.ProvisioningSelector;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.ResourcePrimingSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneCreationSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneSpec;
import com.solbevo.daas.cloneprep.service.VcConfig;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.solbevo.daas.vimclient.VcVersion;
import com.solbevo.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

//
// Provisions clones in two steps:
//       1. Primes the internal vms (PrimeResourcesTask).
//       2. Creates each clone through a CreateSingleCloneWrapperTask, one per single clone creation spec.
//

public class ProvisionClonesTask
    extends ProgressRegisterableTask
    implements ActionListGenerator
{
    private final IVcConnection vcConnection;
    private final CloneProvisioningSpec provSpec;
    private final String resourcePoolId;
    private final String folderMoId;
    /**
     * Must be set before build() runs in the constructor, since both link builders read it.
     */
    private final boolean isLC;

    private InternalVmViewGenerator.ExistingInternalVmView postPrimedView;

    public ProvisionClonesTask(Request request, CloneProvisioningSpec provSpec)
    throws CPException
    {
        super(request);

        // requestId is inherited, and it is checked before the spec so that a missing ID is
        // reported first.
        Assert.that(StringUtils.isNotEmpty(requestId), "RequestId must be supplied");

        Assert.notNull(provSpec, "ProvisioningSpec must not be null");
        this.provSpec = provSpec;

        Assert.notNull(provSpec.masterVmSpec, "MasterVmSpec must not be null");

        Assert.notNull(provSpec.computeSpec, "ProvisioningSpec contain null computeSpec");

        // The resource pool MoId must be non-empty; folderMoid below is stored without any check
        // and may be null.
        this.resourcePoolId = provSpec.computeSpec.resourcePoolMoId;
        Assert.that(StringUtils.isNotEmpty(resourcePoolId), "ResourcePoolId must be supplied");
        folderMoId = provSpec.folderMoid;

        Assert.notNull(provSpec.storageSpec,
                       "StorageSpec must be supplied.");

        Assert.notNull(provSpec.vcConnSpec, "VcConnectionSpec is null");
        VcConfig.VcConnectionSpec vcSpec = provSpec.vcConnSpec;

        Assert.notNull(provSpec.vcConnSpec.vcConnId, "VcConnectionSpec has null connection Id");

        // The fourth argument is always true; parentsDisabled counts as set only when it is
        // Boolean.TRUE, so a null value means false.
        VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
                                                       vcSpec.vcConnId.userName,
                                                       vcSpec.password,
                                                       true,
                                                       vcSpec.sslCertThumbprint,
                                                       vcSpec.sslCertThumbprintAlgo,
                                                       vcSpec.computePolicies,
                                                       vcSpec.featureSet,
                                                       Boolean.TRUE.equals(vcSpec.parentsDisabled));

        this.vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);

        Assert.notNull(vcConnection, "vcConnection is null");
        VcVersion version = this.vcConnection.getVcVersion();
        version.validateVersionSupport();

        // Decided before build() because the prime link and the clone link both depend on it.
        this.isLC = ProvisioningSelector.isLC(vcConnection, provSpec, (SingleCloneSpec[]) (Object) provSpec.singleCloneSpecs,
                                              provSpec.masterVmSpec);

        addActionLinks(build(version));

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), getClass().getSimpleName());
        // Summed only after addActionLinks, so the shares cover both the priming action and the
        // clone action.
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    /**
     * Converts the provisioning spec to a priming spec and wraps a new PrimeResourcesTask in an
     * action of its own. That task opens its own VC connection and builds its own links in its
     * constructor.
     */
    private ActionLink createActionLinkForPrimeInternalVmsTask()
    throws CPException
    {
        ResourcePrimingSpec primeSpec = Util.toPrimingSpec(provSpec);

        // createParents is passed as !isLC: true for a non-LC provisioning and false for an LC
        // one; markAsPrimed becomes the prime task's tagAsPrimed.
        PrimeResourcesTask primeTask = new PrimeResourcesTask(getRequest(), primeSpec, provSpec.markAsPrimed, !isLC);

        ServiceEndPoint srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other, provSpec.vcConnSpec.vcConnId.urlEndPoint);

        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this, new Task[] {primeTask}, srvEndpoint);
        ActionLink actionLink = new ActionLink(action, null /*parentActionLinks*/, null /*postActionExec*/, null);

        return actionLink;
    }

    /**
     * Creates one wrapper task per clone spec, all sharing this task's VC connection and isLC
     * value. A null singleCloneSpecs array throws in the loop, and an empty one gives an action
     * with no tasks.
     */
    private ActionLink createActionLinkForCreateSingleCloneWrapperTask()
    throws CPException
    {
        SingleCloneCreationSpec[] cloneSpecs = provSpec.singleCloneSpecs;

        List<CreateSingleCloneWrapperTask> subTasks = new ArrayList<CreateSingleCloneWrapperTask>();
        for (SingleCloneCreationSpec cloneSpec : cloneSpecs)
        {
            CreateSingleCloneWrapperTask subTask =
                    new CreateSingleCloneWrapperTask(getRequest(), vcConnection, isLC, provSpec, cloneSpec);
            subTasks.add(subTask);
        }

        // Each link builds its own ServiceEndPoint for the same VC URL instead of sharing one.
        ServiceEndPoint srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other, provSpec.vcConnSpec.vcConnId.urlEndPoint);

        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
                subTasks.toArray(new CreateSingleCloneWrapperTask[subTasks.size()]),
                srvEndpoint);
        ActionLink actionLink = new ActionLink(action, null /*parentActionLinks*/, null /*postActionExec*/, null);

        return actionLink;
    }

    /**
     * Returns the priming link before the clone link; neither link is given parent links here.
     */
    @Override
    public List<ActionLink> build (VcVersion version)
    throws CPException
    {
        version.validateVersionSupport();

        List<ActionLink> actionLinks = new ArrayList<ActionLink>();

        // Create prime internal vms task
        actionLinks.add(createActionLinkForPrimeInternalVmsTask());

        // Create wrapper task to create live clone and/or resync clone
        actionLinks.add(createActionLinkForCreateSingleCloneWrapperTask());

        return actionLinks;
    }
}
