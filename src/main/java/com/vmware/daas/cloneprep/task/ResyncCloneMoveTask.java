/*
 * Moves one clone's VM out of the "PoolVMs" container into "ResyncVMs" during a resync, after
 * stopping it. Four actions run in order: read the VM's info, shut it down using that info, wait
 * and then power it off, and move it. The first step's post-action stores the info in
 * resyncVmInfo, and the shutdown pre-action reads that field only when it runs, so the steps must
 * keep this order.
 */
package com.vmware.daas.cloneprep.task;

import com.vmware.daas.cloneprep.action.cpe.GetVmInfoAction;
import com.vmware.daas.cloneprep.action.cpe.MoveVmAction;
import com.vmware.daas.cloneprep.action.cpe.ShutdownVmAction;
import com.vmware.daas.cloneprep.action.cpe.WaitThenPowerOffVmAction;
import com.vmware.daas.cloneprep.common.CPException;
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
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.SingleCloneResyncSpec;
import com.vmware.daas.cloneprep.service.TemplateSpec;
import com.vmware.daas.cloneprep.workflowengine.ActionLink;
import com.vmware.daas.cloneprep.workflowengine.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ResyncCloneMoveTask extends Task {

    private final IProviderConnection providerConnection;

    private final CloneResyncSpec resyncSpec;
    private final SingleCloneResyncSpec singleCloneResyncSpec;
    private final String cloneMoid;
    /**
     * Null until the get-info step's post-action sets it; read by the shutdown pre-action.
     */
    private VmInfo resyncVmInfo;

    public ResyncCloneMoveTask(Request request, IProviderConnection providerConnection, CloneResyncSpec resyncSpec,
                               SingleCloneResyncSpec singleCloneResyncSpec, String cloneMoid)
            throws CPException {
        super(request);
        this.providerConnection = providerConnection;
        this.resyncSpec = resyncSpec;
        this.singleCloneResyncSpec = singleCloneResyncSpec;
        this.cloneMoid = cloneMoid;

        // create action links and construct Task
        addActionLinks(build());

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        // Total shares come from the actions just added, so this must follow addActionLinks.
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    private ActionLink constructActionLinkToGetResyncVmInfo() {
        // The VM is looked up in the "PoolVMs" container, where it sits before the move.
        VmInfoSpec resyncVmInfoSpec = CpeUtil.buildVmInfoSpec(
                CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec, "PoolVMs"),
                singleCloneResyncSpec.cloneUUID, singleCloneResyncSpec.cloneName);
        GetVmInfoAction getVmInfoAction = new GetVmInfoAction(this, providerConnection, resyncVmInfoSpec,
                0);
        // Copies the fetched info into the task so the next step's pre-action can pass it to the
        // shutdown action.
        PostActionExecute postAction = (inheritAction) -> {
            this.resyncVmInfo = getVmInfoAction.getVmInfo();
        };
        return new ActionLink(getVmInfoAction, null, postAction, null);
    }

    private ActionLink constructActionLinkToShutdownResyncVm() {
        ClonePowerSpec powerSpec = CpeUtil.buildClonePowerSpec(
                CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec, "PoolVMs"),
                singleCloneResyncSpec.cloneUUID, singleCloneResyncSpec.cloneName);
        // Evaluated when the shutdown action is about to run, so it sees the value stored by step
        // 1 rather than the null present at build time.
        PreActionExecute preAction = () -> new ShutdownVmAction.ExecuteParam(resyncVmInfo);
        ShutdownVmAction shutdownVmAction = new ShutdownVmAction(this, providerConnection, powerSpec,
                0, true);
        return new ActionLink(shutdownVmAction, preAction, null, null);
    }

    private ActionLink constructActionLinkToWaitThenPowerOffResyncVm() {
        ClonePowerSpec powerSpec = CpeUtil.buildClonePowerSpec(
                CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec, "PoolVMs"),
                singleCloneResyncSpec.cloneUUID, singleCloneResyncSpec.cloneName);
        // Waits for the VM to stop and then powers it off, so the move in the next step acts on a
        // stopped VM.
        WaitThenPowerOffVmAction waitThenPowerOffVmAction = new WaitThenPowerOffVmAction(this, providerConnection,
                powerSpec, 0);
        return new ActionLink(waitThenPowerOffVmAction, null, null, null);
    }

    private ActionLink constructActionLinkToMoveResyncVm() {
        // Source spec: finds the VM in "PoolVMs" by this clone's UUID and name.
        VmInfoSpec resyncVmInfoSpec = CpeUtil.buildVmInfoSpec(
                CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec, "PoolVMs"),
                singleCloneResyncSpec.cloneUUID, singleCloneResyncSpec.cloneName);
        // Destination: the same resync template narrowed to the "ResyncVMs" container, passed to
        // MoveVmAction as the target.
        TemplateSpec templateSpec = CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec,
                "ResyncVMs");
        MoveVmAction moveVmAction = new MoveVmAction(this, providerConnection, resyncVmInfoSpec,
                0, templateSpec);
        return new ActionLink(moveVmAction, null, null, null);
    }

    public List<ActionLink> build() throws CPException {
        List<ActionLink> actionLinks = new ArrayList<>();

        // Action Step# 1. Get resync vm info on underlying infrastructure.
        // Action Step# 2. Power off Resync VM.
        // Action Step# 3. Wait for the Resync VM to be powered off before we
        // attempt to move it to a different folder.
        // Action Step# 4. Move Resync VM on underlying infrastructure from the "PoolVMs"
        // container to the "ResyncVMs" container.

        actionLinks.add(constructActionLinkToGetResyncVmInfo());
        // Shutdown must come after step 1 because its pre-action reads resyncVmInfo.
        actionLinks.add(constructActionLinkToShutdownResyncVm());
        actionLinks.add(constructActionLinkToWaitThenPowerOffResyncVm());
        actionLinks.add(constructActionLinkToMoveResyncVm());

        return actionLinks;
    }
}
