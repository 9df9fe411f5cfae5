/*
 * Refreshes one clone VM of a refresh request by chaining six actions: read the VM's info, shut it
 * down, wait for the shutdown, revert it to the requested snapshot, reset its AD computer account,
 * and power it on. The constructor builds the links once, and pre- and post-action lambdas pass
 * data between steps at run time through the vmInfo field, which the shutdown step and the AD
 * password generator read after the first step stores it. Progress moves from QUEUED to RUNNING to
 * CUSTOMIZING as steps finish. The AD reset's password and controller are kept in a refresh
 * context that getCloneContext wraps for callers.
 */
package com.vmware.daas.cloneprep.task;

import com.vmware.daas.cloneprep.action.ResetAdDomainAction;
import com.vmware.daas.cloneprep.action.cpe.GetVmInfoAction;
import com.vmware.daas.cloneprep.action.cpe.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.cpe.RevertToSnapshotAction;
import com.vmware.daas.cloneprep.action.cpe.ShutdownVmAction;
import com.vmware.daas.cloneprep.action.cpe.WaitForShutdownVmAction;
import com.vmware.daas.cloneprep.ad.AdOperation;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.progress.ProgressReportHandler;
import com.vmware.daas.cloneprep.common.util.CpeUtil;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.model.cpe.CloneRefreshSpec;
import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneProgress;
import com.vmware.daas.cloneprep.workflowengine.ActionLink;
import com.vmware.daas.cloneprep.workflowengine.LockManager;
import com.vmware.daas.cloneprep.workflowengine.SingleCloneTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Task to refresh a single clone
 *
 */
public class RefreshSingleCloneTask extends SingleCloneTask {
    private static final CPLogger log = new CPLogger(RefreshSingleCloneTask.class);

    private final IProviderConnection providerConnection;
    /**
     * Index into refreshSpec's parallel cloneUUIDs and cloneNames arrays; each action gets specs
     * built from the whole arrays plus this index to pick its clone.
     */
    final int cloneIndex;
    private final CloneRefreshSpec refreshSpec;
    /**
     * Null until the first step's post-action stores it; the shutdown pre-action and isLinuxVm
     * read it later.
     */
    private VmInfo vmInfo;
    /**
     * Reported by getProgressState: QUEUED at construction, RUNNING after the VM info is read,
     * CUSTOMIZING after the AD account is reset.
     */
    private ProgressReportHandler.CloneStatus cloneProgressState;
    /**
     * One instance for the task's lifetime; the AD post-action fills its adContext, and
     * getCloneContext exposes it.
     */
    private final CloneProgress.CloneContext.RefreshCloneContext refreshCloneCxt;

    public RefreshSingleCloneTask(Request request, IProviderConnection providerConnection,
            int cloneIndex, CloneRefreshSpec refreshSpec) throws CPException {
        // An out-of-range cloneIndex throws ArrayIndexOutOfBoundsException here, before any action
        // is built.
        super(request, refreshSpec.cloneUUIDs[cloneIndex]);
        this.providerConnection = providerConnection;
        this.cloneIndex = cloneIndex;
        this.refreshSpec = refreshSpec;

        // Writes the container name into the caller's shared templateSpec before build() runs, so
        // every spec the link builders derive from it carries "PoolVMs".
        this.refreshSpec.templateSpec.vmContainerName = "PoolVMs";
        this.cloneProgressState = ProgressReportHandler.CloneStatus.QUEUED;
        this.refreshCloneCxt = new CloneProgress.CloneContext.RefreshCloneContext();

        // Build the ActionLinks and construct Task.
        addActionLinks(build());

        // The lock is keyed by this clone's UUID and this task's class.
        LockManager.InterTaskLock lock = LockManager.createSingleCloneCpeOperationLock(
                refreshSpec.cloneUUIDs[cloneIndex], getClass());
        setCpeInterTaskLock(lock);

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        // Total shares are derived from the actions just added, so this must come after
        // addActionLinks.
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    private ActionLink createActionLinkToGetVMInfo() {
        VmInfoSpec vmInfoSpec = CpeUtil.buildVmInfoSpec(refreshSpec.templateSpec, refreshSpec.cloneUUIDs,
                refreshSpec.cloneNames);

        GetVmInfoAction getVmInfoAction = new GetVmInfoAction(this, providerConnection, vmInfoSpec, cloneIndex, false);
        // Runs after the info action finishes: stores the VM info for later steps and marks the
        // clone as running.
        PostActionExecute postAction = (inheritAction) -> {
            this.vmInfo = getVmInfoAction.getVmInfo();
            this.cloneProgressState = ProgressReportHandler.CloneStatus.RUNNING;
        };
        return new ActionLink(getVmInfoAction, null, postAction, null);
    }

    private ActionLink createActionLinkForShutdownVM() {
        ClonePowerSpec powerSpec = CpeUtil.buildClonePowerSpec(refreshSpec.templateSpec, refreshSpec.cloneUUIDs,
                refreshSpec.cloneNames);
        // The lambda reads vmInfo when it is invoked, not when the link is built; at build time
        // the field is still null.
        PreActionExecute preAction = () -> new ShutdownVmAction.ExecuteParam(vmInfo);
        ShutdownVmAction shutdownAction = new ShutdownVmAction(this, providerConnection, powerSpec, cloneIndex, true);
        return new ActionLink(shutdownAction, preAction, null, null);
    }

    private ActionLink createActionLinkToWaitForShutdownVM() {
        VmInfoSpec vmInfoSpec = CpeUtil.buildVmInfoSpec(refreshSpec.templateSpec, refreshSpec.cloneUUIDs,
                refreshSpec.cloneNames);
        WaitForShutdownVmAction waitForShutdownVmAction = new WaitForShutdownVmAction(this, providerConnection,
                vmInfoSpec, cloneIndex);
        return new ActionLink(waitForShutdownVmAction, null, null, null);
    }

    private ActionLink createActionLinkForRevertSnapshot() {
        VmInfoSpec vmInfoSpec = CpeUtil.buildVmInfoSpec(refreshSpec.templateSpec, refreshSpec.cloneUUIDs,
                refreshSpec.cloneNames);
        // Reverts to refreshSpec.snapshotId; this link comes after the wait-for-shutdown link.
        RevertToSnapshotAction revertToSnapshotAction = new RevertToSnapshotAction(this, providerConnection, vmInfoSpec,
                cloneIndex, refreshSpec.snapshotId);
        return new ActionLink(revertToSnapshotAction, null, null, null);
    }

    private ActionLink createActionLinkForResetAdAccount() {

        // Generating the password at run time lets isLinuxVm see the OS type stored by the first
        // step; with no VmInfo it takes the non-Linux path.
        PreActionExecute preAction = () -> {
            String computerAcctPassword = AdOperation.generateComputerAccountDomainPassword(isLinuxVm());
            // Return the ResetAdDomainAction.ExecuteParam the action is called with.
            return new ResetAdDomainAction.ExecuteParam(computerAcctPassword);
        };

        // The AD account is named by this clone's entry in cloneNames and placed under the AD
        // spec's container path.
        ResetAdDomainAction resetAdAcctAction = new ResetAdDomainAction(this, refreshSpec.adSpec,
                refreshSpec.adSpec.containerPath, refreshSpec.cloneNames[cloneIndex]);

        // Keeps the machine password and the domain controller the action used in the refresh
        // context, then moves progress to CUSTOMIZING.
        PostActionExecute postAction = (inheritAction) -> {
            CloneProgress.CloneContext.AdContext adContext = new CloneProgress.CloneContext.AdContext();
            adContext.machinePassword = resetAdAcctAction.getMachinePassword();
            adContext.preferredDcName = resetAdAcctAction.getConnectedAdController();
            refreshCloneCxt.adContext = adContext;

            // update the status as customizing
            cloneProgressState = ProgressReportHandler.CloneStatus.CUSTOMIZING;

        };
        return new ActionLink(resetAdAcctAction, preAction, postAction, null);
    }

    private boolean isLinuxVm() {
        // True only when VM info has been loaded and its osType is LINUX; calling equals on the
        // constant handles a null osType without throwing.
        if (vmInfo != null && VmInfo.OSType.LINUX.equals(vmInfo.osType)) {
            return true;
        }
        return false;
    }

    private ActionLink createActionLinkForPowerOnVM() {
        ClonePowerSpec powerSpec = CpeUtil.buildClonePowerSpec(refreshSpec.templateSpec, refreshSpec.cloneUUIDs,
                refreshSpec.cloneNames);
        PowerOnVmAction powerOnAction = new PowerOnVmAction(this, providerConnection, powerSpec, cloneIndex, false);
        return new ActionLink(powerOnAction, null, null, null);
    }

    public List<ActionLink> build() throws CPException {
        List<ActionLink> links = new ArrayList<>();

        // #1 Get vmInfo; the shutdown step needs it.
        // #2 Shutdown VM.
        // #3 Wait for Shutdown VM.
        // #4 Revert vm to snapshot.
        // #5 Reset AD computer account.
        // #6 Power on VM.

        links.add(createActionLinkToGetVMInfo());
        // Link order matches the numbered steps above; shutdown must follow step 1 because its
        // pre-action needs vmInfo.
        links.add(createActionLinkForShutdownVM());
        links.add(createActionLinkToWaitForShutdownVM());
        links.add(createActionLinkForRevertSnapshot());
        links.add(createActionLinkForResetAdAccount());
        links.add(createActionLinkForPowerOnVM());

        return links;
    }

    @Override
    public String getCloneUUID() {
        // Same UUID that the constructor passed to the superclass.
        return refreshSpec.cloneUUIDs[cloneIndex];
    }

    @Override
    public ProgressReportHandler.CloneStatus getProgressState() {
        return cloneProgressState;
    }

    @Override
    public CloneProgress.CloneContext getCloneContext() {
        // Each call returns a new wrapper around the same refreshCloneCxt, so AD data recorded
        // later is visible through wrappers returned earlier.
        CloneProgress.CloneContext cloneContext = new CloneProgress.CloneContext();
        cloneContext.refreshCloneContext = refreshCloneCxt;
        return cloneContext;

    }

}
