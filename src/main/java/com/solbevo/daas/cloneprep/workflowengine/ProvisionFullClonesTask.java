/*
 * Validates a clone provisioning spec, opens a VC connection and builds a single action that runs
 * one CreateSingleFullCloneTask per clone spec, with no priming step. The spec checks match those
 * of ProvisionClonesTask. Version support is checked only inside build() rather than in the
 * constructor. Total shares are summed from the built action after it is attached.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneCreationSpec;
import com.solbevo.daas.cloneprep.service.VcConfig;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.solbevo.daas.vimclient.VcVersion;
import com.solbevo.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ProvisionFullClonesTask
    extends ProgressRegisterableTask
    implements ActionListGenerator
{
    private final IVcConnection vcConnection;
    private final CloneProvisioningSpec provSpec;
    private final String resourcePoolId;

    public ProvisionFullClonesTask(Request request, CloneProvisioningSpec provSpec)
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

        // Must be non-empty; it is stored but not otherwise read by the code here.
        this.resourcePoolId = provSpec.computeSpec.resourcePoolMoId;
        Assert.that(StringUtils.isNotEmpty(resourcePoolId), "ResourcePoolId must be supplied");

        Assert.notNull(provSpec.storageSpec,
                       "StorageSpec must be supplied.");

        Assert.notNull(provSpec.vcConnSpec, "VcConnectionSpec is null");
        VcConfig.VcConnectionSpec vcSpec = provSpec.vcConnSpec;

        Assert.notNull(provSpec.vcConnSpec.vcConnId, "VcConnectionSpec has null connection Id");

        // The fourth argument is always true; parentsDisabled counts as set only when it is
        // Boolean.TRUE, so null means false.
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
        // Unlike ProvisionClonesTask, no version check is made here; build() performs it before
        // creating any clone tasks.
        VcVersion version = this.vcConnection.getVcVersion();

        addActionLinks(build(version));

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), getClass().getSimpleName());
        // Summed after addActionLinks, so the shares reflect one full clone task per clone spec.
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    /**
     * Creates one full clone task per clone spec, each sharing this task's VC connection and the
     * whole provisioning spec. A null singleCloneSpecs array throws in the loop, and an empty one
     * gives an action with no tasks.
     */
    private ActionLink createActionLinkForCreateSingleFullCloneTasks()
    throws CPException
    {
        SingleCloneCreationSpec[] cloneSpecs = provSpec.singleCloneSpecs;

        List<CreateSingleFullCloneTask> subTasks = new ArrayList<CreateSingleFullCloneTask>();
        for (SingleCloneCreationSpec cloneSpec : cloneSpecs)
        {
            CreateSingleFullCloneTask subTask = new CreateSingleFullCloneTask(getRequest(), vcConnection, provSpec, cloneSpec);
            subTasks.add(subTask);
        }

        ServiceEndPoint srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other, provSpec.vcConnSpec.vcConnId.urlEndPoint);

        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
                subTasks.toArray(new CreateSingleFullCloneTask[subTasks.size()]),
                srvEndpoint);
        ActionLink actionLink = new ActionLink(action, null /*parentActionLinks*/, null /*postActionExec*/, null);

        return actionLink;
    }

    /**
     * Throws for an unsupported VC version before any clone task is built, then returns a list
     * with the single full clone link.
     */
    @Override
    public List<ActionLink> build (VcVersion version)
    throws CPException
    {
        version.validateVersionSupport();

        List<ActionLink> actionLinks = new ArrayList<ActionLink>();

        // Create wrapper task to create full clone
        actionLinks.add(createActionLinkForCreateSingleFullCloneTasks());

        return actionLinks;
    }
}
