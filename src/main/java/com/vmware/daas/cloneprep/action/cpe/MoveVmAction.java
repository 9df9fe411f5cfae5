/*
 * Builds a CPE action that asks the provider connection to move one VM, named by a VM info spec
 * and a clone index, together with a template spec. All three are fixed at construction and
 * forwarded unchanged to moveVM in execute.
 */
package com.vmware.daas.cloneprep.action.cpe;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.service.TemplateSpec;
import com.vmware.daas.cloneprep.workflowengine.Task;

/**
 * Moves the VM identified by vmInfoSpec and cloneIndex using templateSpec. The result comes back
 * through providerCallback, and retries follow the CpeAction default.
 */
public class MoveVmAction extends CpeAction {
    private final static CPLogger logger = new CPLogger(MoveVmAction.class);
    private final VmInfoSpec vmInfoSpec;
    /**
     * Passed alongside vmInfoSpec so the provider call can pick the VM.
     */
    private final int cloneIndex;
    private final TemplateSpec templateSpec;

    public MoveVmAction(Task parentTask, IProviderConnection providerConnection, VmInfoSpec vmInfoSpec, int cloneIndex, TemplateSpec templateSpec) {
        super(parentTask, providerConnection);
        this.vmInfoSpec = vmInfoSpec;
        this.cloneIndex = cloneIndex;
        this.templateSpec = templateSpec;
        logger.debug("Creating a new MoveVmAction for Task {}", parentTask);
        // The share count comes from the move-VM-container entry of cpeActionShares, so this
        // action is weighted as a container move.
        mSharesNum = cpeActionShares.getMoveVmContainerShares();
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        logger.debug("Executing action {}", this);
        // A CPException thrown by moveVM propagates out of execute directly instead of being
        // reported through providerCallback.
        providerConnection.moveVM(vmInfoSpec, cloneIndex, templateSpec, providerCallback);
    }
}
