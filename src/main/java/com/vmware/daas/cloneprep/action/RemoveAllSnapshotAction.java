/*
 * Removes every snapshot of one VM through vCenter, then reloads the VM and refreshes its cached
 * copy. The VM id and connection are fixed in the constructor, and the callback is set there too.
 * execute only starts the removal. On completion the callback reports Success only if the reload
 * and cache refresh both succeed. Failures are reported as Error, wrapped in a disk operation
 * exception.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPDiskOperationException;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

/**
 * Used for removal all snapshots of a VM
 *
 */
public class RemoveAllSnapshotAction extends VcAction {
	private static final CPLogger logger = new CPLogger(RemoveAllSnapshotAction.class);

	/**
	 * Fixed at construction; execute ignores its parameter and uses only this id.
	 */
	private final String vmMoid;
	/**
	 * Same connection as the base vcConnection, kept so the inner callback can reload and refresh
	 * the VM.
	 */
	private final IVcConnection vc;

	public class RemoveAllSnapshotCallback extends VcCompletionCallback {

		public RemoveAllSnapshotCallback(VcAction action) {
			super(action);
		}

		/**
		 * Refreshes the VM on success; wraps failures in a disk operation exception.
		 */
		@Override
		public void invoke(VcTaskStatus status, Object result) {
			if (status == VcTaskStatus.Success) {
				// log here and also call the base class.
				logger.debug("RemoveAllSnapshot action for vm {} finished successfully.", vmMoid);
				try {
					logger.debug("Refresh vm {} now after RemoveAllSnapshotAction.", vmMoid);
					// The VM is reloaded in vCenter first, then the cache store entry is refreshed
					// from it.
					vc.reloadVm(vmMoid);
					vc.getCacheManager().getVmStore().refreshObject(vmMoid, false);
				} catch (Exception e) {
					// A refresh failure turns the successful task into Error, with this message
					// string as the result.
					String msg = String.format("Refresh vm %s failed!", vmMoid);
					logger.warn(msg);
					super.invoke(VcTaskStatus.Error, msg);
					return;
				}
				super.invoke(VcTaskStatus.Success, null);
			} else {
				// Disk operation failed
				String msg = String.format(
						"Disk operation failed when archiving vm %s. Failed with error %s. Action is RemoveAllSnapshot.",
						vmMoid, result);
				logger.error(msg);
				// The original result is kept only as text inside the message.
				result = new CPDiskOperationException(msg);
				super.invoke(VcTaskStatus.Error, result);
			}
		}
	}

	public RemoveAllSnapshotAction(Task parentTask, IVcConnection vcConnection, String rpMoid, String vmMoid) {
		super(parentTask, vcConnection, rpMoid);
		this.vc = vcConnection;
		this.vmMoid = vmMoid;
		// Set here rather than in execute, so the callback exists before any execute call.
		this.vcCallback = new RemoveAllSnapshotCallback(this);

		if (logger.isDebugEnabled()) {
			logger.debug("Creating a new RemoveAllSnapshotAction for Task " + parentTask);
		}
	}

	@Override
	public void execute(ActionInParam actionParams) throws CPException {

		vcConnection.removeAllSnapshots(vmMoid, vcCallback);

	}

	@Override
	protected void handleVcResult(VcTaskStatus status, Object result, RetryOperation retryOperation) {
		logger.debug("Perf:RemoveAllSnapshotAction.Done; vmMoid = {}", vmMoid);
		// Only an Error status asks for a retry, with a fixed delay; other statuses leave the
		// retry settings unchanged.
		if (status == VcTaskStatus.Error) {
			retryOperation.retry = true;
			retryOperation.fixedDelay = true;
		}
	}
}
