/*
 * Promotes the disks of one VM through the VC connection, passing true as the second argument. On
 * success the callback reloads the VM and refreshes its entry in the cache manager's VM store
 * before reporting success. A refresh failure becomes an Error with a message string, and a failed
 * promote becomes an Error carrying a CPDiskOperationException. handleVcResult asks for a
 * fixed-delay retry on every Error.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.CPDiskOperationException;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;

/**
 * Promotes the disks of a VM using the promoteDisks API
 */
public class PromoteDisksAction extends VcAction {

    private static final CPLogger logger = new CPLogger(PromoteDisksAction.class);
    /**
     * Kept apart from the inherited vcConnection: the callback uses vc for the reload and the
     * cache refresh, while execute promotes through vcConnection.
     */
    private final IVcConnection vc;
    private final String vmMoid;

    public class PromoteDisksCallback extends VcCompletionCallback {

        public PromoteDisksCallback(VcAction action) {
            super(action);
        }

        /**
         * Unlike a pass-through callback, this one chooses the status and result it gives the base
         * callback.
         */
        @Override
        public void invoke(VcTaskStatus taskStatus, Object result) {
            if (taskStatus == VcTaskStatus.Success) {
                logger.debug("PromoteDisks action for vm {} finished successfully.", vmMoid);

                try {
                    logger.debug("Refresh vm {} now after PromoteDisksAction.", vmMoid);
                    vc.reloadVm(vmMoid);
                    vc.getCacheManager().getVmStore().refreshObject(vmMoid, false);
                } catch (Exception a) {
                    String msg = String.format("Refresh vm %s failed!", vmMoid);
                    logger.warn(msg);
                    super.invoke(VcTaskStatus.Error, msg);
                    return;
                }

                super.invoke(VcTaskStatus.Success, null);
            } else {
                // The original result is written into the message with %s, so a null result
                // appears as "null".
                String msg =String.format("Disk operation failed when archiving vm %s. Failed with error %s. " +
                                "Action is PromoteDisks.",  vmMoid, result);
                logger.error(msg);
                result = new CPDiskOperationException(msg);
                super.invoke(VcTaskStatus.Error, result);
            }
        }
    }

    public PromoteDisksAction(IVcConnection vc, Task parentTask, IVcConnection vcConnection, String rpMoid,
                              String vmMoid) {
        super(parentTask, vcConnection, rpMoid);
        this.vc = vc;
        this.vmMoid = vmMoid;
        vcCallback = new PromoteDisksCallback(this);
        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new PromoteDisksAction for Task " + parentTask);
        }
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        // actionParams is ignored; the VM is the one given at construction.
        this.vcConnection.promoteDisks(vmMoid, true, vcCallback);
    }

    @Override
    protected void handleVcResult(VcTaskStatus result, Object details, RetryOperation retryOperation) {
        logger.debug("Perf:PromoteDisksAction.Done; vmMoid = {}", vmMoid);

        // Every Error is retried with a fixed delay; a Success leaves retryOperation untouched.
        if (result == VcTaskStatus.Error) {
            retryOperation.retry = true;
            retryOperation.fixedDelay = true;
        }
    }
}
