/*
 * Deletes one clone VM by chaining actions: read the VM's info, shut it down, wait and then power
 * it off, delete all its snapshots, and delete the VM. Unless the spec asks to keep it, the
 * clone's AD computer account is then removed. The get-info link's post action stores vmInfo, and
 * the shutdown link's pre action reads it when that action runs, so those two links must stay in
 * this order. cloneIndex picks this clone out of the spec's parallel arrays of UUIDs, names and
 * guest computer names.
 */
package com.vmware.daas.cloneprep.task;

import com.vmware.daas.cloneprep.action.RemoveFromAdDomainAction;
import com.vmware.daas.cloneprep.action.cpe.DeleteAllSnapshotsAction;
import com.vmware.daas.cloneprep.action.cpe.DeleteVmAction;
import com.vmware.daas.cloneprep.action.cpe.GetVmInfoAction;
import com.vmware.daas.cloneprep.action.cpe.ShutdownVmAction;
import com.vmware.daas.cloneprep.action.cpe.WaitThenPowerOffVmAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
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
import com.vmware.daas.cloneprep.workflowengine.ActionLink;
import com.vmware.daas.cloneprep.workflowengine.LockManager;
import com.vmware.daas.cloneprep.workflowengine.SingleCloneTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DeleteSingleCloneTask extends SingleCloneTask
{
    private static final CPLogger logger = new CPLogger(DeleteSingleCloneTask.class);

    private final IProviderConnection providerConnection;

    final CloneDeleteSpec deleteSpec;
    final int cloneIndex;

    private VmInfo vmInfo;

    public DeleteSingleCloneTask(Request request, IProviderConnection providerConnection, int cloneIndex, CloneDeleteSpec deleteSpec) throws CPException
    {
        // An index past the end of cloneUUIDs throws here, before any action is built.
        super(request, deleteSpec.cloneUUIDs[cloneIndex]);
        this.providerConnection = providerConnection;
        this.cloneIndex = cloneIndex;
        this.deleteSpec = deleteSpec;
        // Forces the VM container name before build(), so every spec derived from templateSpec
        // targets the pool container; because deleteSpec is the caller's object, the caller's spec
        // changes as well.
        this.deleteSpec.templateSpec.vmContainerName = "PoolVMs";

        // Links are added before the task state is created, because the total share count is
        // summed over the actions added here.
        this.addActionLinks(build());

        // The lock is keyed on this clone's UUID and on this task class.
        LockManager.InterTaskLock lock = LockManager.createSingleCloneCpeOperationLock(cloneUuid, this.getClass());
        this.setCpeInterTaskLock(lock);

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString()
                , this.getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
        this.setTaskState(taskDo);
    } // constructor

    private ActionLink constructActionLinkToGetVmInfo()
    {
        // Each link builds its own spec from templateSpec and the full UUID and name arrays, and
        // selects this clone by cloneIndex.
        VmInfoSpec vmInfoSpec = CpeUtil.buildVmInfoSpec(deleteSpec.templateSpec, deleteSpec.cloneUUIDs, deleteSpec.cloneNames);

        GetVmInfoAction getVmInfoAction = new GetVmInfoAction(this, this.providerConnection, vmInfoSpec, cloneIndex);

        PostActionExecute postAction = inheritAction ->
        {
            this.vmInfo = getVmInfoAction.getVmInfo();
        };

        return new ActionLink(getVmInfoAction, null, postAction, null);
    }

    private ActionLink constructActionLinkToDeleteAllSnapshotsOfVm()
    {
        VmInfoSpec vmInfoSpec = CpeUtil.buildVmInfoSpec(deleteSpec.templateSpec, deleteSpec.cloneUUIDs, deleteSpec.cloneNames);

        DeleteAllSnapshotsAction deleteAllSnapshotsAction = new DeleteAllSnapshotsAction(this, this.providerConnection, vmInfoSpec, cloneIndex);

        return new ActionLink(deleteAllSnapshotsAction, null, null, null);
    }

    private ActionLink constructActionLinkForDeleteVm()
    {
        DeleteVmAction deleteAction = new DeleteVmAction(this, this.providerConnection, deleteSpec, cloneIndex);
        ActionLink actionLink = new ActionLink(deleteAction, null, null, null);
        return actionLink;
    }

    private ActionLink constructActionLinkForShutdownVm()
    {
        ClonePowerSpec clonePowerSpec = CpeUtil.buildClonePowerSpec(deleteSpec.templateSpec, deleteSpec.cloneUUIDs, deleteSpec.cloneNames);

        // The lambda reads vmInfo when the shutdown is about to run, not when the link is built,
        // so it sees the value the get-info post action stored.
        PreActionExecute preAction = () ->
        {
            return new ShutdownVmAction.ExecuteParam(vmInfo);
        };

        ShutdownVmAction shutdownAction = new ShutdownVmAction(this, this.providerConnection, clonePowerSpec, cloneIndex, true);

        return new ActionLink(shutdownAction, preAction, null, null);
    }

    private ActionLink constructActionLinkForWaitThenPowerOffVm()
    {
        ClonePowerSpec clonePowerSpec = CpeUtil.buildClonePowerSpec(deleteSpec.templateSpec, deleteSpec.cloneUUIDs, deleteSpec.cloneNames);

        WaitThenPowerOffVmAction waitThenPowerOffVmAction = new WaitThenPowerOffVmAction(this, this.providerConnection, clonePowerSpec, cloneIndex);

        ActionLink actionLink = new ActionLink(waitThenPowerOffVmAction, null, null, null);

        return actionLink;
    }

    private ActionLink constructActionLinkForRemoveAdAccount()
    {
        // Uses the spec's AD connection and the guest computer name at cloneIndex.
        RemoveFromAdDomainAction removeAdAcctAction = new RemoveFromAdDomainAction(this, this.deleteSpec.adConnSpec, deleteSpec.guestComputerNames[cloneIndex], false);
        ActionLink actionLink = new ActionLink(removeAdAcctAction, null, null, null);
        return actionLink;
    }

    public List<ActionLink> build() throws CPException
    {
        List<ActionLink> actionLinks = new ArrayList<>();

        actionLinks.add(constructActionLinkToGetVmInfo());

        actionLinks.add(constructActionLinkForShutdownVm());

        actionLinks.add(constructActionLinkForWaitThenPowerOffVm());

        actionLinks.add(constructActionLinkToDeleteAllSnapshotsOfVm());

        actionLinks.add(constructActionLinkForDeleteVm());

        // When preserveAdAccount is true, the list ends with the VM delete and has five links;
        // otherwise it has six.
        if (!deleteSpec.preserveAdAccount)
        {
            actionLinks.add(constructActionLinkForRemoveAdAccount());
        }

        return actionLinks;
    } // build
}
