/*
 * Builds the sweep workflow for a replica VM from the SweepInternalVmTask factories: a sweepable
 * check with no related moid, unprotect with the replica disabled-method list, power off, then
 * delete, with no AD account step. The constructor requires a non-null moid, validates the vCenter
 * version and adds the links. It takes a LockManager sweeping lock for the replica VM when one is
 * returned, then records a task state sized from the added actions.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SweepReplicaVmTask extends SweepInternalVmTask implements ActionListGenerator {

    /*
     * ---------------------------------------------------------------------------------------------
     * Public Interface
     * ---------------------------------------------------------------------------------------------
     */
    public SweepReplicaVmTask(Request request, IVcConnection vcConnection, String replicaMoId)
            throws CPException {

        super(request, vcConnection);
        Assert.notNull(replicaMoId, "replicaMoId is null");

        // Assigned before build runs, since build reads this field.
        this.replicaMoId = replicaMoId;

        VcVersion version = this.vcConnection.getVcVersion();
        version.validateVersionSupport();

        addActionLinks(build(version));

        // The lock is derived from the VM object fetched for this moid; a null lock means no
        // inter-task lock is set.
        LockManager.InterTaskLock sweeperLock =
                LockManager.createImageLinkLockForSweeping(vcConnection.getVirtualMachineByMoid(this.replicaMoId),
                        getClass());
        if (sweeperLock != null) {
            setInterTaskLock(sweeperLock);
        }

        // The share total counts the four actions added just above.
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    /**
     * The check comes before any change to the VM, and unprotect comes before power off and
     * delete.
     */
    private void createActionLinksForReplicaVmDeletion(String vmMoId, List<ActionLink> actionLinks) {

        actionLinks.add(createActionLinkForCheckingVmSweepable(vmMoId, InternalVmType.REPLICA));

        actionLinks.add(createActionLinkForUnprotectVm(InternalVmType.REPLICA, vmMoId));
        actionLinks.add(createActionLinkForPowerOffVm(vmMoId));
        actionLinks.add(createActionLinkForDeleteVm(vmMoId));
    }

    /**
     * Validates the version again because build is public, and returns a new list on each call.
     */
    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {

        version.validateVersionSupport();

        List<ActionLink> actionLinks = new ArrayList<ActionLink>();

        createActionLinksForReplicaVmDeletion(this.replicaMoId, actionLinks);

        return actionLinks;
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * Data
     * ---------------------------------------------------------------------------------------------
     */
    private final String replicaMoId; // Virtual machine moid that represents Replica VM.
}
