/*
 * Builds a CPE action that asks the provider connection to delete one clone, chosen by a delete
 * spec and an index, and then decides from the reported status whether to retry. execute only
 * hands the request and providerCallback to the connection, and the status later reaches
 * handleProviderResult. The constructor takes this action's share count from the delete-VM entry
 * of cpeActionShares.
 */
package com.vmware.daas.cloneprep.action.cpe;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.vmware.daas.cloneprep.service.CloneDeleteSpec;
import com.vmware.daas.cloneprep.workflowengine.Task;

/**
 * Deletes the clone at cloneIndex of deleteSpec. Unlike DeleteTemplateAction, every Error is
 * retried whatever its fault type.
 */
public class DeleteVmAction extends CpeAction {
    private final static CPLogger logger = new CPLogger(DeleteVmAction.class);
    private final CloneDeleteSpec deleteSpec;
    /**
     * Package-private, unlike deleteSpec, so other classes in this package can read which clone
     * this action targets.
     */
    final int cloneIndex;
    public DeleteVmAction(Task parentTask, IProviderConnection providerConnection, CloneDeleteSpec deleteSpec, int cloneIndex) {
        super(parentTask, providerConnection);
        this.deleteSpec = deleteSpec;
        this.cloneIndex = cloneIndex;
        logger.debug("Creating a new DeleteVmAction for Task {}", parentTask);
        mSharesNum = cpeActionShares.getDeleteVmShares();
    }

    @Override
    protected void handleProviderResult(ProviderTaskStatus status,
                                        Object data,
                                        CPException result,
                                        RetryOperation retryOperation) {
        // Only Error touches the flag. Any other status leaves retry at the value it already
        // holds.
        if (status == ProviderTaskStatus.Error) {
            // delayInSeconds is left untouched here, so the retry keeps whatever delay the
            // RetryOperation already carries.
            retryOperation.retry = true;
        }
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        logger.debug("Executing action {}", this);
        // The whole spec and the index both go to deleteVM. A CPException thrown by this call
        // leaves execute directly instead of going through providerCallback.
        providerConnection.deleteVM(deleteSpec, cloneIndex, providerCallback);
    }
}
