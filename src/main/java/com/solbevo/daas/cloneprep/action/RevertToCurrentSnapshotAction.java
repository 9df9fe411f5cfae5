/*
 * Reverts a VM to its current snapshot through vcConnection.revertToCurrentSnapshot. The VM moid
 * is fixed at construction, completion is reported asynchronously through vcCallback, and no
 * resource pool moid is passed to the parent.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.workflowengine.Task;

public class RevertToCurrentSnapshotAction extends VcAction {
    private static final CPLogger logger = new CPLogger(RevertToCurrentSnapshotAction.class);
    private final String vmMoId;

    /**
     * The constructor class.
     *
     * @param parentTask
     *            parent task
     * @param vcConnection
     *            vc connection
     * @param vmMoId
     *            virtual machine moid.
     */
    public RevertToCurrentSnapshotAction(Task parentTask, IVcConnection vcConnection, String vmMoId) {
        super(parentTask, vcConnection, null /*rpMoid*/);

        Assert.notNull(vmMoId, "vmMoId is null");
        this.vmMoId = vmMoId;

        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new RevertToCurrentSnapshotAction for task " + parentTask);
        }

        // Uses 40 here, where the reconfig actions in this package use 5.
        mSharesNum = 40;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.notNull(vmMoId, "vmMoId is null");
        // actionParams is ignored; the moid set in the constructor is the only input, and
        // completion arrives through vcCallback.
        vcConnection.revertToCurrentSnapshot(vmMoId, vcCallback);
    }
}
