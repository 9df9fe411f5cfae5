/*
 * Finalizes one clone by chaining actions: read its VM info, shut it down with a power-state
 * check, wait until it is off, take a snapshot with a fixed name, then power it back on without
 * checking its state. The get-info post action fills vmInfo, which the shutdown and snapshot pre
 * actions read when they run. The snapshot post action fills snapshotId, which getCloneContext
 * reports. Every spec is built from this single clone's UUID and name, so each action uses clone
 * index 0.
 */
package com.vmware.daas.cloneprep.task;

import com.vmware.daas.cloneprep.action.cpe.CreateSnapshotAction;
import com.vmware.daas.cloneprep.action.cpe.GetVmInfoAction;
import com.vmware.daas.cloneprep.action.cpe.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.cpe.ShutdownVmAction;
import com.vmware.daas.cloneprep.action.cpe.WaitForShutdownVmAction;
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
import com.vmware.daas.cloneprep.service.CloneFinalizeSpec;
import com.vmware.daas.cloneprep.service.CloneProgress;
import com.vmware.daas.cloneprep.service.SingleCloneFinalizeSpec;
import com.vmware.daas.cloneprep.workflowengine.Action;
import com.vmware.daas.cloneprep.workflowengine.ActionLink;
import com.vmware.daas.cloneprep.workflowengine.LockManager;
import com.vmware.daas.cloneprep.workflowengine.SingleCloneTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FinalizeSingleCloneTask extends SingleCloneTask
{
    private static final CPLogger logger = new CPLogger(FinalizeSingleCloneTask.class);

    private final IProviderConnection providerConnection;

    private final CloneFinalizeSpec finalizeSpec;
    private final SingleCloneFinalizeSpec singleCloneFinalizeSpec;

    /* job results */
    private String snapshotId;

    /**
     * Null until the get-info link's post action runs.
     */
    private VmInfo vmInfo;

    public FinalizeSingleCloneTask(Request request, IProviderConnection providerConnection,
            CloneFinalizeSpec finalizeSpec, SingleCloneFinalizeSpec singleCloneFinalizeSpec)
                    throws CPException
    {
        super(request, singleCloneFinalizeSpec.cloneUUID);
        this.providerConnection = providerConnection;
        this.finalizeSpec = finalizeSpec;
        // Sets the container name on the caller's spec before build(), so every spec derived from
        // it targets the pool container.
        this.finalizeSpec.templateSpec.vmContainerName = "PoolVMs";
        this.singleCloneFinalizeSpec = singleCloneFinalizeSpec;

        // Actions must be added before the share total below is computed.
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
        VmInfoSpec vmInfoSpec = CpeUtil.buildVmInfoSpec(finalizeSpec.templateSpec
                , singleCloneFinalizeSpec.cloneUUID
                , singleCloneFinalizeSpec.cloneName);

        GetVmInfoAction getVmInfoAction = new GetVmInfoAction(this, this.providerConnection, vmInfoSpec, 0);

        PostActionExecute postAction = inheritAction ->
        {
            this.vmInfo = getVmInfoAction.getVmInfo();
        };

        return new ActionLink(getVmInfoAction, null, postAction, null);
    }

    private ActionLink constructActionLinkForShutdownVm()
    {
        ClonePowerSpec clonePowerSpec = CpeUtil.buildClonePowerSpec(finalizeSpec.templateSpec
                , singleCloneFinalizeSpec.cloneUUID
                , singleCloneFinalizeSpec.cloneName);

        // Reads vmInfo at execution time, so it sees the value the get-info post action stored
        // earlier in the chain.
        PreActionExecute preAction = () ->
        {
            return new ShutdownVmAction.ExecuteParam(vmInfo);
        };

        ShutdownVmAction shutdownAction = new ShutdownVmAction(this, this.providerConnection, clonePowerSpec, 0, true);

        return new ActionLink(shutdownAction, preAction, null, null);
    }

    private ActionLink constructActionLinkForWaitForShutdownVm()
    {
        VmInfoSpec vmInfoSpec = CpeUtil.buildVmInfoSpec(finalizeSpec.templateSpec
                , singleCloneFinalizeSpec.cloneUUID
                , singleCloneFinalizeSpec.cloneName);

        // The wait step looks the VM up through a fresh VmInfoSpec instead of reusing the earlier
        // vmInfo.
        WaitForShutdownVmAction waitForShutdownVmAction = new WaitForShutdownVmAction(this, this.providerConnection, vmInfoSpec, 0);

        return new ActionLink(waitForShutdownVmAction, null, null, null);
    }

    private ActionLink constructActionLinkForSnapshotVm()
    {
        VmInfoSpec vmInfoSpec = CpeUtil.buildVmInfoSpec(finalizeSpec.templateSpec
                , singleCloneFinalizeSpec.cloneUUID
                , singleCloneFinalizeSpec.cloneName);

        // The snapshot name is a constant, so every finalized clone's base snapshot carries the
        // same name.
        CreateSnapshotAction createSnapshotAction = new CreateSnapshotAction(this, this.providerConnection
                        , vmInfoSpec, 0, "Horizon-base-snapshot");

        // Passes the VmInfo stored by the get-info post action, read when the snapshot action is
        // about to run.
        PreActionExecute preAction = () ->
        {
            return new CreateSnapshotAction.ExecuteParam(vmInfo);
        };

        PostActionExecute postActionExecute = new PostActionExecute() {
            @Override
            public void invoke(Action inheritAction)
            {
                // The snapshot id is read from the action that getEffectiveAction returns for
                // inheritAction, not from createSnapshotAction directly; a result of any other
                // type would fail this cast with ClassCastException.
                CreateSnapshotAction effectiveAction = (CreateSnapshotAction)createSnapshotAction.getEffectiveAction(inheritAction);
                snapshotId = effectiveAction.getResultSnapshotId();
            }
        };

        return new ActionLink(createSnapshotAction, preAction, postActionExecute, null);
    }

    private ActionLink constructActionLinkForPowerOnVm()
    {
        ClonePowerSpec clonePowerSpec = CpeUtil.buildClonePowerSpec(finalizeSpec.templateSpec
                , singleCloneFinalizeSpec.cloneUUID
                , singleCloneFinalizeSpec.cloneName);

        // false skips the power-state check, so execute always calls the provider to power the VM
        // on.
        PowerOnVmAction powerOnVmAction = new PowerOnVmAction(this, this.providerConnection, clonePowerSpec, 0, false);

        return new ActionLink(powerOnVmAction, null, null, null);
    }

    /**
     * Always returns five links; no spec flag adds or removes a step.
     */
    public List<ActionLink> build() throws CPException
    {
        List<ActionLink> actionLinks = new ArrayList<>();

        actionLinks.add(constructActionLinkToGetVmInfo());

        actionLinks.add(constructActionLinkForShutdownVm());

        actionLinks.add(constructActionLinkForWaitForShutdownVm());

        actionLinks.add(constructActionLinkForSnapshotVm());

        actionLinks.add(constructActionLinkForPowerOnVm());

        return actionLinks;
    } // build

    @Override
    public CloneProgress.CloneContext getCloneContext()
    {
        // Builds a fresh context on each call; snapshotId is null if the snapshot post action has
        // not run yet.
        CloneProgress.CloneContext cloneContext = new CloneProgress.CloneContext();
        CloneProgress.CloneContext.FinalizeCloneContext finalizeCloneContext = new CloneProgress.CloneContext.FinalizeCloneContext();
        finalizeCloneContext.snapshotId = snapshotId;
        cloneContext.finalizeCloneCxt = finalizeCloneContext;
        return cloneContext;
    }
}
