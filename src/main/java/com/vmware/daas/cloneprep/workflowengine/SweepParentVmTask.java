/*
 * Builds the sweep workflow for a parent VM: a sweepable check that also receives the related
 * replica moid, followed by unprotect, power off and delete of the parent, with no AD account
 * step. The constructor stores both moids, validates the vCenter version and adds the links from
 * build. It takes a LockManager sweeping lock for the parent VM when one is returned, then sets a
 * task state whose share total comes from the added actions.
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

public class SweepParentVmTask extends SweepInternalVmTask implements ActionListGenerator {

    /*
     * ---------------------------------------------------------------------------------------------
     * Public Interface
     * ---------------------------------------------------------------------------------------------
     */
    public SweepParentVmTask(Request request, IVcConnection vcConnection, String replicaMoId,
            String parentMoId) throws CPException {

        super(request, vcConnection);
        // Only the parent moid is required; the replica moid is stored as given and may be null,
        // the same value the two-argument check overload passes.
        Assert.notNull(parentMoId, "parentMoId is null");

        this.parentMoId = parentMoId;
        this.replicaMoId = replicaMoId;
        VcVersion version = this.vcConnection.getVcVersion();

        version.validateVersionSupport();

        // Both moid fields must already be set, because build and the deletion helper read them
        // rather than taking them as arguments.
        addActionLinks(build(version));

        LockManager.InterTaskLock sweeperLock =
                LockManager.createImageLinkLockForSweeping(vcConnection.getVirtualMachineByMoid(this.parentMoId),
                        getClass());
        if (sweeperLock != null) {
            setInterTaskLock(sweeperLock);
        }
        // Created after the links, so getActions() already holds the four sweep actions when the
        // shares are totalled.
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    /**
     * The replica moid comes from the field, not a parameter, so it is the value fixed at
     * construction.
     */
    protected void createActionLinksForParentVmDeletion(String vmMoId, List<ActionLink> actionLinks) {
        actionLinks.add(createActionLinkForCheckingVmSweepable(vmMoId, this.replicaMoId,
                InternalVmType.PARENT));

        actionLinks.add(createActionLinkForUnprotectVm(InternalVmType.PARENT, vmMoId));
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

        createActionLinksForParentVmDeletion(this.parentMoId, actionLinks);

        return actionLinks;
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * Data
     * ---------------------------------------------------------------------------------------------
     */
    private final String parentMoId; // Virtual machine moid that represents Parent VM.

    private final String replicaMoId; // Virtual machine moid that represents Replica VM.
}
