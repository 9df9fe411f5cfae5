/*
 * Reverts a VM to one specific snapshot, identified by the snapshot's own moid rather than the
 * VM's. The outcome is reported asynchronously through the inherited vcCallback.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.workflowengine.Task;

public class RevertToSnapshotAction extends VcAction {
    private static final CPLogger logger = new CPLogger(RevertToSnapshotAction.class);

    private final String ssMoId;

    public RevertToSnapshotAction(Task parentTask, IVcConnection vcConnection, String snapshotMoId) {
        // Passes a null resource pool moid to VcAction.
        super(parentTask, vcConnection, null);
        Assert.notNull(snapshotMoId, "snapshotMoId is null");
        ssMoId = snapshotMoId;
        if(logger.isDebugEnabled()) {
            logger.debug("Creating a new RevertToSnapshotAction for task " + parentTask);
        }
        this.mSharesNum = 40;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        // actionParams is ignored; the snapshot moid fixed at construction is the only input to
        // revertToSnapshot.
        Assert.notNull(this.ssMoId, "vmMoId is null");
        this.vcConnection.revertToSnapshot(this.ssMoId, this.vcCallback);
    }
}
