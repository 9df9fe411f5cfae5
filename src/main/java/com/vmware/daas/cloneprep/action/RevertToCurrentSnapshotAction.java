/*
 * Reverts a VM to its current snapshot through vcConnection. The VM moid is fixed at construction,
 * and the task's outcome arrives asynchronously at the inherited vcCallback.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.workflowengine.Task;

public class RevertToCurrentSnapshotAction extends VcAction {
    private static final CPLogger logger = new CPLogger(RevertToCurrentSnapshotAction.class);

    private final String vmMoId;

    public RevertToCurrentSnapshotAction(Task parentTask, IVcConnection vcConnection, String vmMoId) {
        // Passes a null resource pool moid to VcAction.
        super(parentTask, vcConnection, null);
        Assert.notNull(vmMoId, "vmMoId is null");
        this.vmMoId = vmMoId;
        if(logger.isDebugEnabled()) {
            logger.debug("Creating a new RevertToCurrentSnapshotAction for task " + parentTask);
        }
        this.mSharesNum = 40;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        // actionParams is ignored; the moid given to the constructor is the only input. The call
        // returns before the revert task finishes.
        Assert.notNull(this.vmMoId, "vmMoId is null");
        this.vcConnection.revertToCurrentSnapshot(this.vmMoId, this.vcCallback);
    }
}
