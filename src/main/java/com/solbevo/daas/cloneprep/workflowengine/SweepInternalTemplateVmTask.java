/*
 * Builds a sweep task that deletes one internal template VM, identified by its managed object id.
 * The constructor checks the VC version and asks build for the ordered action links. It then takes
 * an optional sweeping lock on that VM and records a task state whose total shares come from the
 * added actions. The link factories themselves come from SweepInternalVmTask.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPVcException;
import com.solbevo.daas.cloneprep.common.CPVcSubsystemException;
import com.solbevo.daas.cloneprep.common.ClonePrepContext;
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

public class SweepInternalTemplateVmTask extends SweepInternalVmTask implements ActionListGenerator {
    /**
     * Managed object id of the template VM that every generated link targets.
     */
    private final String itMoId;

    public SweepInternalTemplateVmTask(Request pRequest, IVcConnection vcConnection, String itMoId) throws CPException {
        super(pRequest, vcConnection);

        // Assigned before build runs, because the constructor calls build and build reads this
        // field.
        this.itMoId = itMoId;

        // get VC version
        VcVersion version = this.vcConnection.getVcVersion();
        version.validateVersionSupport();

        addActionLinks(build(version));

        // The lock is keyed on the VM object fetched here, so the VM must resolve by id at
        // construction time; a null lock leaves the task without an inter-task lock.
        LockManager.InterTaskLock sweeperLock = LockManager.createImageLinkLockForSweeping(vcConnection.getVirtualMachineByMoid(this.itMoId), getClass());
        if (sweeperLock != null) {
            setInterTaskLock(sweeperLock);
        }

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), getClass().getSimpleName());
        // Shares are summed only after addActionLinks, so the total covers exactly the links just
        // added.
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    /**
     * Appends links in order: sweepable check, unprotect, power off, delete, then AD account
     * removal. For example, with out-of-band AD operation on, four links are added; with it off,
     * five.
     */
    private void createActionLinksForInternalTemplateVmDeletion(String vmMoId, List<ActionLink> actionLinks)
            throws CPVcSubsystemException, CPVcException {

        actionLinks.add(createActionLinkForCheckingVmSweepable(vmMoId, InternalVmType.INTERNAL_TEMPLATE));
        actionLinks.add(createActionLinkForUnprotectVm(InternalVmType.INTERNAL_TEMPLATE, vmMoId));
        actionLinks.add(createActionLinkForPowerOffVm(vmMoId));
        actionLinks.add(createActionLinkForDeleteVm(vmMoId));

        // for Out of Band AD Operation, clone prep would not manipulate AD, such as removing computer account, etc.
        if (!ClonePrepContext.get().isOutOfBandAdOperation()) {
            final ActionLink removeAdAction = createActionLinkForRemoveAdAccount(vmMoId);
            actionLinks.add(removeAdAction);
        }
    }

    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {
        // Validated again here because build is public through ActionListGenerator and not only
        // reached from the constructor.
        version.validateVersionSupport();
        List<ActionLink> actionLinks = new ArrayList<ActionLink>();

        createActionLinksForInternalTemplateVmDeletion(itMoId, actionLinks);

        return actionLinks;
    }

}
