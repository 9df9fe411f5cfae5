/*
 * Copies a VM's virtual disk to a destination path through the VC connection and reports the
 * outcome to the workflow. The constructor installs CopyDiskCallback, which passes success on with
 * a null result and wraps any other status in a disk-operation exception whose message includes
 * the VC result. handleVcResult asks for a retry with a fixed delay whenever the VC status is
 * Error.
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
 * This action handles archiving a virtual machine.
 */
public class CopyDiskAction extends VcAction {
    private static final CPLogger logger = new CPLogger(CopyDiskAction.class);

    private final String vmMoid;
    private final String destPath;

    public CopyDiskAction(Task parentTask, IVcConnection vcConnection, String rpMoid, String vmMoid, String destPath) {
        super(parentTask, vcConnection, rpMoid);
        this.vmMoid = vmMoid;
        this.destPath = destPath;
        // Installed in the constructor so that the callback is in place before execute passes
        // vcCallback to copyVirtualDisk.
        this.vcCallback = new CopyDiskCallback(this);
        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new CopyDiskAction for Task " + parentTask);
        }
    }

    public class CopyDiskCallback extends VcCompletionCallback {

        public CopyDiskCallback(VcAction action) {
            super(action);
        }

        @Override
        public void invoke(VcTaskStatus status, Object result) {

            // On success the raw VC result is dropped and null is passed up.
            if (status == VcTaskStatus.Success) {
                logger.debug("CopyDisk action for vm {} finished successfully.", vmMoid);
                super.invoke(VcTaskStatus.Success, null);
                return;
            }
            // The VC result is formatted with %s, so a null result appears as "null" in the
            // message.
            String msg = String.format(
                    "Disk operation failed when archiving vm %s. Failed with error %s. Action is CopyDisk.", vmMoid,
                    result);
            logger.error(msg);
            result = new CPDiskOperationException(msg);
            super.invoke(VcTaskStatus.Error, result);
        }
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        // Completion of the copy reaches the CopyDiskCallback installed in the constructor.
        vcConnection.copyVirtualDisk(vmMoid, destPath, true, vcCallback);
    }

    @Override
    protected void handleVcResult(VcTaskStatus status, Object result, RetryOperation retryOperation) {
        logger.debug("Perf:CopyDiskAction.Done; vmMoid = {}", vmMoid);
        if (status == VcTaskStatus.Error) {
            // Retry on errors with a fixed delay
            retryOperation.retry = true;
            retryOperation.fixedDelay = true;
        }
    }
}
