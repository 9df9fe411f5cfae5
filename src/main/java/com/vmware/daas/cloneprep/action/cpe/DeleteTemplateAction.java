/*
 * Deletes a template VM through the provider connection and decides whether a failed delete is
 * retried. execute passes the template spec and the inherited providerCallback to deleteTemplate,
 * so the outcome comes back through that callback rather than as a return value.
 * handleProviderResult then sets the retry flag from the reported status and fault.
 */
package com.vmware.daas.cloneprep.action.cpe;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.model.cpe.TemplateVmSpec;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

public class DeleteTemplateAction extends CpeAction {
    private final static CPLogger logger = new CPLogger(DeleteTemplateAction.class);
    private final TemplateVmSpec templateVmSpec;

    public DeleteTemplateAction(Task parentTask, IProviderConnection providerConnection, TemplateVmSpec templateVmSpec) {
        super(parentTask, providerConnection);
        this.templateVmSpec = templateVmSpec;
        logger.debug("Creating a new DeleteTemplateAction for Task {}", parentTask);
        // The share count comes from the shared cpeActionShares settings, which hold one value for
        // each kind of action.
        mSharesNum = cpeActionShares.getDeleteTemplateShares();
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        logger.debug("Executing action {}", this);
        // No return value is used here; the provider reports the outcome through providerCallback.
        providerConnection.deleteTemplate(templateVmSpec, providerCallback);
    }

    @Override
    protected void handleProviderResult(ProviderTaskStatus status,
                                        Object data,
                                        CPException cpException,
                                        RetryOperation retryOperation) throws CPException {
        // The flag is cleared first, so a success, any status other than Error, or an Error with
        // no exception all end without a retry.
        retryOperation.retry = false;
        if (status == ProviderTaskStatus.Success) {
            logger.debug("DeleteTemplateAction succeeded with data: {}", data);
        }
        if (status == ProviderTaskStatus.Error) {
            // Retry only when the reported fault is marked as retryable.
            if (cpException != null) {
                if (cpException.getFaultType().isRetryable()) {
                    retryOperation.retry = true;
                }
            }
        }
    }
}
