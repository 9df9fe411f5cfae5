/*
 * Copies a VM's virtual disk to a destination path through the VC connection and reports the
 * outcome through its own callback. On success the callback passes a null result on. On failure it
 * logs the VC result and replaces it with a CPDiskOperationException that names the VM.
 * handleVcResult asks for a retry with a fixed delay whenever the status is Error.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPDiskOperationException;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

public class CopyDiskAction extends VcAction {

    private static final CPLogger logger = new CPLogger(CopyDiskAction.class);

    public class CopyDiskCallback extends VcAction.VcCompletionCallback {
        public CopyDiskCallback(final VcAction action) {
            super(action);
        }

        @Override
        public void invoke(final VcTaskStatus status, Object result) {
            if (status == VcTaskStatus.Success) {
                logger.debug("CopyDisk action for vm {} finished successfully.", vmMoid);
                // The VC result is dropped on success, so the next step receives null.
                result = null;
                super.invoke(VcTaskStatus.Success, result);
            } else {
                String msg = String.format("Disk operation failed when archiving vm %s. Failed with error %s. Action is CopyDisk.", vmMoid, result);
                logger.error(msg);
                // The raw VC result survives only as text in the message; later steps see this
                // exception instead.
                result = new CPDiskOperationException(msg);
                super.invoke(VcTaskStatus.Error, result);
            }
        }
    }

    private final String vmMoid;
    private final String destPath;

    public CopyDiskAction(Task parentTask, IVcConnection vcConnection, String rpMoid,
                          String vmMoid, String destPath) {
        super(parentTask, vcConnection, rpMoid);
        this.vmMoid = vmMoid;
        this.destPath = destPath;
        // Set at construction so that the copy call in execute reports through CopyDiskCallback
        // rather than the inherited callback.
        this.vcCallback = new CopyDiskCallback(this);
        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new CopyDiskAction for Task " + parentTask);
        }
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        vcConnection.copyVirtualDisk(vmMoid, destPath, true, vcCallback);
    }

    @Override
    protected void handleVcResult(VcTaskStatus status, Object result, RetryOperation retryOperation) {
        logger.debug("Perf:CopyDiskAction.Done; vmMoid = {}", vmMoid);
        if (status == VcTaskStatus.Error) {
            // Only Error triggers a retry; any other status leaves retryOperation as it was passed
            // in.
            retryOperation.retry = true;
            retryOperation.fixedDelay = true;
        }
    }
}
