/*
 * Lists the VMs for a template spec from the provider. execute calls listVMs synchronously, stores
 * the list in vms and reports the outcome through providerCallback before it returns, so getVms is
 * meaningful only after execute has run. A null list or a ProviderException is reported as an
 * Error.
 */
package com.vmware.daas.cloneprep.action.cpe;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.providersubsystem.ProviderException;
import com.vmware.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.vmware.daas.cloneprep.service.TemplateSpec;
import com.vmware.daas.cloneprep.workflowengine.Task;

import java.util.List;

/**
 * This action gets list of VMs from a provider connection.
 * Provider exceptions are caught and reported through the provider callback.
 */
public class ListVmAction extends CpeAction {
    private final static CPLogger logger = new CPLogger(ListVmAction.class);

    private final TemplateSpec templateSpec;
    /**
     * Stays null until execute has run. An empty list counts as a success, because only null is
     * reported as a failure.
     */
    List<VmInfo> vms;

    public ListVmAction(Task parentTask, IProviderConnection cloudProviderConnection, TemplateSpec templateSpec) {
        super(parentTask, cloudProviderConnection);
        this.templateSpec = templateSpec;
        logger.debug("Creating a new ListVmAction for Task {}", parentTask);
        mSharesNum = cpeActionShares.getListVmShares();
    }

    public List<VmInfo> getVms() {
        return vms;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        logger.debug("Executing action {}", this);
        try {
            vms = providerConnection.listVMs(templateSpec);
            if (vms == null) {
                providerCallback.onFailure(ProviderTaskStatus.Error, new CPException("listVMs failed."));
            } else {
                providerCallback.onSuccess();
            }
        } catch(ProviderException e) {
            // Provider faults go to the callback as they are, with no special case for missing
            // entities.
            providerCallback.onFailure(ProviderTaskStatus.Error, e);
        }
    }
}
