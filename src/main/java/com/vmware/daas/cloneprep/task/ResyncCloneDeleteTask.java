/*
 * Removes one clone's VM during a resync by running four actions in order: shut it down, wait and
 * then power it off, delete all its snapshots, and delete the VM. There is no step that reads VM
 * info, so the caller must pass a non-null VmInfo, which the shutdown pre-action hands to the
 * action. Every spec is built from the resync template narrowed to containerName and from this
 * clone's own UUID and name, with clone index 0.
 */
package com.vmware.daas.cloneprep.task;

import com.vmware.daas.cloneprep.action.cpe.DeleteAllSnapshotsAction;
import com.vmware.daas.cloneprep.action.cpe.DeleteVmAction;
import com.vmware.daas.cloneprep.action.cpe.ShutdownVmAction;
import com.vmware.daas.cloneprep.action.cpe.WaitThenPowerOffVmAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.CpeUtil;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneDeleteSpec;
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.SingleCloneResyncSpec;
import com.vmware.daas.cloneprep.workflowengine.ActionLink;
import com.vmware.daas.cloneprep.workflowengine.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ResyncCloneDeleteTask extends Task {
    private final IProviderConnection providerConnection;
    private final CloneResyncSpec resyncSpec;
    private final SingleCloneResyncSpec singleCloneResyncSpec;
    /**
     * Container the resync template spec is narrowed to for every spec this task builds.
     */
    private final String containerName;
    /**
     * Supplied by the caller because no step here fetches VM info; the shutdown step depends on
     * it.
     */
    private final VmInfo vmInfo;

    public ResyncCloneDeleteTask(Request request, IProviderConnection providerConnection, CloneResyncSpec resyncSpec,
                                 SingleCloneResyncSpec singleCloneResyncSpec, boolean isSurrogate, VmInfo vmInfo) throws CPException {
        super(request);
        this.providerConnection = providerConnection;
        this.resyncSpec = resyncSpec;
        this.singleCloneResyncSpec = singleCloneResyncSpec;
        // Fails at construction rather than later in the shutdown step when no VmInfo is given.
        Assert.notNull(vmInfo, "vmInfo is null");
        this.vmInfo = vmInfo;

        if (isSurrogate) {
            containerName = "PoolVMs";
        }
        else {
            containerName = "PoolVMs";
        }

        // Links are built after containerName and vmInfo are set, because the builders read both.
        addActionLinks(build());

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        // Total shares come from the actions added just above, so this must follow addActionLinks.
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    private ActionLink constructActionLinkForShutdownVm() {
        // The power spec holds only this clone's UUID and name, so the action below addresses it
        // with index 0.
        ClonePowerSpec powerSpec = CpeUtil.buildClonePowerSpec(
                CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec, containerName),
                singleCloneResyncSpec.cloneUUID, singleCloneResyncSpec.cloneName);
        // Passes the caller-supplied VmInfo to the shutdown action as its execute parameter.
        PreActionExecute preAction = () -> new ShutdownVmAction.ExecuteParam(vmInfo);
        ShutdownVmAction shutdownAction = new ShutdownVmAction(this, providerConnection, powerSpec, 0, true);
        return new ActionLink(shutdownAction, preAction, null, null);
    }

    private ActionLink constructActionLinkForWaitThenPowerOffVm() {
        ClonePowerSpec powerSpec = CpeUtil.buildClonePowerSpec(
                CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec, containerName),
                singleCloneResyncSpec.cloneUUID, singleCloneResyncSpec.cloneName);
        // Follows the shutdown attempt, per the step comment in build, to wait for power-off and
        // then force it.
        WaitThenPowerOffVmAction waitThenPowerOffVmAction = new WaitThenPowerOffVmAction(this, providerConnection,
                powerSpec, 0);
        ActionLink actionLink = new ActionLink(waitThenPowerOffVmAction, null, null, null);
        return actionLink;
    }

    private ActionLink constructActionLinkToDeleteSnapshotsOfVm() {
        VmInfoSpec vmInfoSpec = CpeUtil.buildVmInfoSpec(
                CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec, containerName),
                singleCloneResyncSpec.cloneUUID, singleCloneResyncSpec.cloneName);
        // Snapshots are removed before the VM itself, as step 3 in build states.
        DeleteAllSnapshotsAction deleteAllSnapshotsAction = new DeleteAllSnapshotsAction(this, providerConnection,
                vmInfoSpec, 0);
        return new ActionLink(deleteAllSnapshotsAction, null, null, null);
    }

    private ActionLink constructActionLinkToDeleteVm() {
        // Uses a delete spec built the same way as the other specs: narrowed template plus this
        // clone's UUID and name.
        CloneDeleteSpec deleteSpec = CpeUtil.buildCloneDeleteSpec(
                CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec, containerName),
                singleCloneResyncSpec.cloneUUID, singleCloneResyncSpec.cloneName);
        DeleteVmAction deleteVmAction = new DeleteVmAction(this, providerConnection, deleteSpec,
                0);
        return new ActionLink(deleteVmAction, null, null, null);
    }

    public List<ActionLink> build() throws CPException {
        List<ActionLink> actionLinks = new ArrayList<>();

        // #1 Shut down the underlying vm.
        // #2 Wait for the VM to be powered off, then power it off.
        // #3 Delete snapshots before we delete the underlying vm.
        // #4 Delete underlying vm on infrastructure.

        actionLinks.add(constructActionLinkForShutdownVm());
        // Order matters: each link assumes the one before it has left the VM off or stripped of
        // snapshots.
        actionLinks.add(constructActionLinkForWaitThenPowerOffVm());
        actionLinks.add(constructActionLinkToDeleteSnapshotsOfVm());
        actionLinks.add(constructActionLinkToDeleteVm());
        return actionLinks;
    }
}
