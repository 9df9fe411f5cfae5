/*
 * Builds and registers the ordered actions that sweep one internal template VM: a sweepable check,
 * then unprotect, power off and delete, and then removal of the VM's AD computer account unless
 * the current ClonePrepContext marks AD operations as out of band. The constructor validates the
 * vCenter version and adds the links that build returns. It attaches an inter-task sweeping lock
 * when LockManager returns one for that VM, and it records a task state whose total shares come
 * from the actions already added. The per-step link factories and the shared vcConnection come
 * from SweepInternalVmTask.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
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

public class SweepInternalTemplateVmTask extends SweepInternalVmTask implements ActionListGenerator {

    /*
     * ---------------------------------------------------------------------------------------------
     * Public Interface
     * ---------------------------------------------------------------------------------------------
     */
    public SweepInternalTemplateVmTask(Request request, IVcConnection vcConnection,
            String itMoId) throws CPException {

        super(request, vcConnection);
        // build reads this field, so it has to be assigned before the action links are built
        // below.
        this.itMoId = itMoId;

        VcVersion version = this.vcConnection.getVcVersion();
        version.validateVersionSupport();

        // Links must be added before the task state is created, because the share total is
        // computed from getActions().
        addActionLinks(build(version));

        // The lock is derived from the VM object fetched for this moid; a null result leaves the
        // task without an inter-task lock.
        LockManager.InterTaskLock sweeperLock =
                LockManager.createImageLinkLockForSweeping(vcConnection.getVirtualMachineByMoid(this.itMoId),
                        getClass());
        if (sweeperLock != null) {
            setInterTaskLock(sweeperLock);
        }

        // Each task state gets a fresh random UUID and is labelled with the concrete class's
        // simple name.
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    /**
     * Appends the steps in execution order: the sweepable check first, then unprotect ahead of
     * power off and delete, with the AD step last when it is included.
     */
    private void createActionLinksForInternalTemplateVmDeletion(String vmMoId, List<ActionLink> actionLinks)
            throws CPVcSubsystemException, CPVcException {

        actionLinks.add(createActionLinkForCheckingVmSweepable(vmMoId, InternalVmType.INTERNAL_TEMPLATE));

        actionLinks.add(createActionLinkForUnprotectVm(InternalVmType.INTERNAL_TEMPLATE, vmMoId));
        actionLinks.add(createActionLinkForPowerOffVm(vmMoId));
        actionLinks.add(createActionLinkForDeleteVm(vmMoId));

        // The AD step looks up the VM in vCenter while the list is being built, so a lookup
        // failure surfaces here as CPVcSubsystemException or CPVcException rather than when the
        // step runs.
        if (!ClonePrepContext.get().isOutOfBandAdOperation()) {
            ActionLink removeAdAction = createActionLinkForRemoveAdAccount(vmMoId);
            actionLinks.add(removeAdAction);
        }
    }

    /**
     * build is public, so it validates the version again instead of relying on the constructor's
     * check; each call returns a new list built from itMoId.
     */
    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {

        version.validateVersionSupport();

        List<ActionLink> actionLinks = new ArrayList<ActionLink>();

        createActionLinksForInternalTemplateVmDeletion(this.itMoId, actionLinks);

        return actionLinks;
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * Data
     * ---------------------------------------------------------------------------------------------
     */
    private final String itMoId; // Virtual machine moid that represents Internal Template VM.
}
