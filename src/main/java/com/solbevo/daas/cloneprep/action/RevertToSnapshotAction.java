/*
 * Reverts to a specific snapshot, identified by the snapshot's own moid rather than the VM's, by
 * calling vcConnection.revertToSnapshot with vcCallback. The snapshot moid is fixed at
 * construction, and no resource pool moid is passed to the parent.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.workflowengine.Task;

public class RevertToSnapshotAction extends VcAction {
    private static final CPLogger logger = new CPLogger(RevertToSnapshotAction.class);
    private final String ssMoId;

    /**
     * The constructor class.
     *
     * @param parentTask
     *            parent task
     * @param vcConnection
     *            vc connection
     * @param snapshotMoId
     *            snapshot moid
     */
    public RevertToSnapshotAction(Task parentTask, IVcConnection vcConnection, String snapshotMoId) {
        // The parent gets a null resource pool moid; only the snapshot moid is needed for the
        // revert.
        super(parentTask, vcConnection, null /*rpMoid*/);

        Assert.notNull(snapshotMoId, "snapshotMoId is null");
        ssMoId = snapshotMoId;

        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new RevertToSnapshotAction for task " + parentTask);
        }

        mSharesNum = 40;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.notNull(ssMoId, "vmMoId is null");
        // actionParams is unused; the outcome of the revert arrives through vcCallback.
        vcConnection.revertToSnapshot(ssMoId, vcCallback);
    }
}
