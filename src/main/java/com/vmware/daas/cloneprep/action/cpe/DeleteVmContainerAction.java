/*
 * Builds a CPE action that asks the provider connection to delete the VM container described by a
 * template spec. The constructor takes its share count from cpeActionShares, and execute passes
 * providerCallback to the connection so the outcome reaches the inherited handling in CpeAction.
 */
package com.vmware.daas.cloneprep.action.cpe;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.service.TemplateSpec;
import com.vmware.daas.cloneprep.workflowengine.Task;

/**
 * Deletes the VM container for templateSpec. With no handleProviderResult override here, errors
 * follow the retry policy inherited from CpeAction.
 */
public class DeleteVmContainerAction extends CpeAction {
    private final static CPLogger logger = new CPLogger(DeleteVmContainerAction.class);
    /**
     * Stored unchanged and passed as is in execute. It is the only input to the provider call.
     */
    private final TemplateSpec templateSpec;

    public DeleteVmContainerAction(Task parentTask, IProviderConnection providerConnection, TemplateSpec templateSpec) {
        super(parentTask, providerConnection);
        this.templateSpec = templateSpec;
        logger.debug("Creating a new DeleteVmContainerAction for Task {}", parentTask);
        mSharesNum = cpeActionShares.getDeleteVmContainerShares();
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        // There is no local try or catch, so a CPException thrown by the connection propagates out
        // of execute.
        logger.debug("Executing action {}", this);
        // The outcome is delivered through providerCallback.
        providerConnection.deleteVmContainer(templateSpec, providerCallback);
    }

}
