/*
 * Deletes a batch of clones from one vCenter by wrapping one DeleteSingleCloneTask per clone UUID
 * inside a single ExecuteMultipleTasksAction. The constructor validates the delete spec, builds a
 * VimClientConfig from its VC connection spec and gets a connection from the shared factory. It
 * then registers the one link returned by build and sizes task progress from it. Each sub-task
 * receives this task's request, the same connection and the whole spec, along with its own UUID.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.ClonePrepContext;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneDeleteSpec;
import com.solbevo.daas.cloneprep.service.VcConfig;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.solbevo.daas.vimclient.VcVersion;
import com.solbevo.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DeleteClonesTask extends ProgressRegisterableTask implements ActionListGenerator {
    private static final CPLogger log = new CPLogger(DeleteClonesTask.class);
    private final IVcConnection vcConnection;
    /**
     * Kept so build can read the clone UUIDs after the constructor returns.
     */
    private final CloneDeleteSpec deleteSpec;

    public DeleteClonesTask(final Request request, final CloneDeleteSpec deleteSpec)
            throws CPException {
        super(request);
        Assert.notNull(request, "Request is null");
        Assert.notNull(deleteSpec, "Deletion spec is null");

        // An AD connection spec is required only when the current context does not mark the AD
        // work as out-of-band.
        if (!ClonePrepContext.get().isOutOfBandAdOperation()) {
            Assert.notNull(deleteSpec.adConnSpec, "Ad Connection Spec cannot be null");
        }
        Assert.notNull(deleteSpec.vcConnSpec,
                "VcConnectionSpec cannot be null");
        // An empty or null UUID array is rejected here, so the constructor never builds a parent
        // action with no sub-tasks.
        Assert.notNullOrEmpty(deleteSpec.cloneUUIDs, "Clone UUIDs must be supplied");
        Assert.notNull(deleteSpec.vcConnSpec.vcConnId, "VcConnectionSpec has null connection Id");

        final VcConfig.VcConnectionSpec vcSpec = deleteSpec.vcConnSpec;

        this.deleteSpec = deleteSpec;

        // A null parentsDisabled value is passed as false; the other values are copied straight
        // from the spec.
        final VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
                    vcSpec.vcConnId.userName,
                    vcSpec.password,
                    true,
                    vcSpec.sslCertThumbprint,
                    vcSpec.sslCertThumbprintAlgo,
                    vcSpec.computePolicies,
                    vcSpec.featureSet,
                    Boolean.TRUE.equals(vcSpec.parentsDisabled));

        // get the VC connection obj
        this.vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
        Assert.notNull(vcConnection, "vcConnection is null");
        final VcVersion version = vcConnection.getVcVersion();
        version.validateVersionSupport();

        // The action links are registered before the task state below, because the share total is
        // computed from the registered actions.
        addActionLinks(build(version));

        final TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    private ActionLink createActionLinkForDeleteSingleCloneTask(
            final CloneDeleteSpec deleteSpec) throws CPException {
        final List<DeleteSingleCloneTask> subTasks = new ArrayList<>();
        final String[] cloneUUIDs = deleteSpec.cloneUUIDs;
        // The spec is checked again because this method takes it as an argument rather than
        // reading the already validated field.
        Assert.notNullOrEmpty(cloneUUIDs, "cloneUUIDs to be deleted must be supplied");

        // UUIDs are not de-duplicated; for example, an input of two identical UUIDs produces two
        // sub-tasks for the same clone.
        for (final String cloneUuid : cloneUUIDs) {
            final DeleteSingleCloneTask subTask = new DeleteSingleCloneTask(
                    this.getRequest(), this.vcConnection, cloneUuid, deleteSpec);
            subTasks.add(subTask);
        }

        final ExecuteMultipleTasksAction action
                = new ExecuteMultipleTasksAction(this,
                subTasks.toArray(new DeleteSingleCloneTask[subTasks.size()])
                ,ServiceEndPoint.OTHER
        );

        // No pre-execute callback is needed because the action already received all of its
        // sub-tasks when it was constructed.
        final ActionLink actionLink = new ActionLink(action, null, null, null);
        return actionLink;
    }

    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {
        // fail fast if version is not supported
        version.validateVersionSupport();

        // This list always holds exactly one link, however many clones are deleted; the per-clone
        // work sits inside that link's action.
        final List<ActionLink> actionLinks = new ArrayList<>();
        actionLinks.add(createActionLinkForDeleteSingleCloneTask(deleteSpec));
        return actionLinks;
    }
}
