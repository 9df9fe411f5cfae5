/*
 * Builds a sweep task that deletes one replica VM by managed object id. Construction validates the
 * VC version and adds the four links from build. It then optionally takes a sweeping lock keyed on
 * the replica VM and records a task state whose total shares are summed from those links. The link
 * factories come from SweepInternalVmTask.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.internalvm.InternalVmType;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SweepReplicaVmTask extends SweepInternalVmTask implements ActionListGenerator {
    private final String replicaMoId;

    public SweepReplicaVmTask(Request pRequest, IVcConnection vcConnection, String replicaMoId )
            throws CPException {
        super(pRequest, vcConnection);

        Assert.notNull(replicaMoId, "replicaMoId is null");
        // Assigned before build runs, because the constructor calls build and build reads this
        // field.
        this.replicaMoId = replicaMoId;

        // get VC version
        VcVersion version = this.vcConnection.getVcVersion();
        version.validateVersionSupport();

        addActionLinks(build(version));

        // The replica VM is fetched by id here, so it must resolve at construction time; when no
        // lock is returned, the task proceeds without one.
        LockManager.InterTaskLock sweeperLock = LockManager.createImageLinkLockForSweeping(vcConnection.getVirtualMachineByMoid(this.replicaMoId), getClass());
        if (sweeperLock != null) {
            setInterTaskLock(sweeperLock);
        }

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    /**
     * Adds four links in order: sweepable check, unprotect with the replica disabled-method list,
     * power off, then delete; no AD link is added.
     */
    private void createActionLinksForReplicaVmDeletion(String vmMoId, List<ActionLink> actionLinks) {

        // The two-argument check overload passes a null replica id to the check action.
        actionLinks.add(createActionLinkForCheckingVmSweepable(vmMoId, InternalVmType.REPLICA));
        actionLinks.add(createActionLinkForUnprotectVm(InternalVmType.REPLICA, vmMoId));
        actionLinks.add(createActionLinkForPowerOffVm(vmMoId));
        actionLinks.add(createActionLinkForDeleteVm(vmMoId));
    }

    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {
        version.validateVersionSupport();
        List<ActionLink> actionLinks = new ArrayList<ActionLink>();

        createActionLinksForReplicaVmDeletion(this.replicaMoId, actionLinks);

        return actionLinks;
    }

}
