/*
 * Builds a sweep task that deletes one parent VM, whose id must be non-null, while passing an
 * optional replica id to the sweepable check. The constructor validates the VC version and adds
 * the links from build. It then takes an optional sweeping lock keyed on the parent VM and creates
 * a task state sized by the added actions' shares. No AD removal link is produced for parent VMs.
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

public class SweepParentVmTask extends SweepInternalVmTask implements ActionListGenerator {
    private final String parentMoId;
    /**
     * Not null-checked; handed as-is to the sweepable check, so it may be null.
     */
    private final String replicaMoId;

    public SweepParentVmTask(Request pRequest, IVcConnection vcConnection, String replicaMoId, String parentMoId)
            throws CPException {
        super(pRequest, vcConnection);

        Assert.notNull(parentMoId, "parentMoId is null");
        this.parentMoId = parentMoId;
        // Both ids are assigned before build is called below, since build and the deletion helper
        // read them.
        this.replicaMoId = replicaMoId;

        // get VC version
        VcVersion version = this.vcConnection.getVcVersion();
        version.validateVersionSupport();

        addActionLinks(build(version));

        // The parent VM is fetched by id here, so it must resolve at construction time; without a
        // returned lock the task runs unlocked.
        LockManager.InterTaskLock sweeperLock = LockManager.createImageLinkLockForSweeping(vcConnection.getVirtualMachineByMoid(this.parentMoId), getClass());
        if (sweeperLock != null) {
            setInterTaskLock(sweeperLock);
        }

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    /**
     * Adds exactly four links in order: sweepable check with the replica id, unprotect with the
     * parent disabled-method list, power off, then delete.
     */
    protected void createActionLinksForParentVmDeletion(String vmMoId, List<ActionLink> actionLinks) {

        actionLinks.add(createActionLinkForCheckingVmSweepable(vmMoId, replicaMoId, InternalVmType.PARENT));
        actionLinks.add(createActionLinkForUnprotectVm(InternalVmType.PARENT, vmMoId));
        actionLinks.add(createActionLinkForPowerOffVm(vmMoId));
        actionLinks.add(createActionLinkForDeleteVm(vmMoId));
    }

    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {
        version.validateVersionSupport();
        List<ActionLink> actionLinks = new ArrayList<ActionLink>();

        createActionLinksForParentVmDeletion(parentMoId, actionLinks);

        return actionLinks;
    }
}
