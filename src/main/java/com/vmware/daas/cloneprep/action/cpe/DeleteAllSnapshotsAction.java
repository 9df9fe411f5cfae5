/*
 * Removes every snapshot of one VM, chosen by vmIndex within a VmInfoSpec, through a single
 * provider call. Retries follow the base rule, and no data is read from the result.
 */
package com.vmware.daas.cloneprep.action.cpe;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.workflowengine.Task;

/**
 * Action to delete all snapshots of a VM
 */
public class DeleteAllSnapshotsAction extends CpeAction {

    private static final CPLogger logger = new CPLogger(DeleteAllSnapshotsAction.class);

    private final VmInfoSpec vmInfoSpec;
    private final int vmIndex;

    public DeleteAllSnapshotsAction(Task parentTask,
                                    IProviderConnection providerConnection,
                                    VmInfoSpec vmInfoSpec,
                                    int vmIndex) {
    	
		super(parentTask, providerConnection);
		// The base constructor already rejects a null connection; vmInfoSpec is checked here so a
		// null spec fails at construction rather than at execute.
		Assert.notNull(providerConnection, "providerConnection is null");
		Assert.notNull(vmInfoSpec, "vmInfoSpec is null");
		
        this.vmInfoSpec = vmInfoSpec;
        // Not checked against the spec's bounds here; it is passed as is to deleteAllSnapshots.
        this.vmIndex = vmIndex;
		
		logger.debug("Creating a new DeleteAllSnapshotsAction for Task {}", parentTask);
		
		this.mSharesNum = cpeActionShares.getDeleteAllSnapshotsShares();
    }

	@Override
	public void execute(ActionInParam actionParams) throws CPException {

		logger.debug("Executing action {}", this);
		providerConnection.deleteAllSnapshots(vmInfoSpec, vmIndex, providerCallback);
	}
}
