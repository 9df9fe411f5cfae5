/*
 * Takes one snapshot of the VM at vmIndex in a shared VmInfoSpec and keeps the id the provider
 * returns. When the hypervisor requires unique snapshot names, execute first fills absent MOIDs
 * from an ExecuteParam, then derives the name from the VM's MOID and name prefix; otherwise the
 * common name is used. handleProviderResult stores the id on success and allows retries only for
 * Error results with retryable faults. getResultSnapshotId reads the id afterwards.
 */
package com.vmware.daas.cloneprep.action.cpe;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

/**
 * Action to create a snapshot on a VM
 */
public class CreateSnapshotAction extends CpeAction {

	private static final CPLogger logger = new CPLogger(CreateSnapshotAction.class);

	private final VmInfoSpec vmInfoSpec;

	private final int vmIndex;

	/**
	 * Used as is, or as the suffix of the unique name.
	 */
	private final String commonSnapshotName;

	/**
	 * Stays null until a successful result with a non-empty String id arrives.
	 */
	private String snapshotId;

	/**
	 * Parameters to execute
	 */
	public static class ExecuteParam implements ActionInParam {

		private final VmInfo vmInfo;

		public ExecuteParam(VmInfo vmInfo) {
			this.vmInfo = vmInfo;
		}

		public VmInfo getVmInfo() {
			return vmInfo;
		}
	}

	/**
	 * Constructor
	 * 
	 * @param parentTask
	 * @param providerConnection
	 * @param vmInfoSpec
	 * @param vmIndex
	 * @param commonSnapshotName
	 */
	public CreateSnapshotAction(Task parentTask,
			IProviderConnection providerConnection,
			VmInfoSpec vmInfoSpec,
			int vmIndex,
			String commonSnapshotName) {
		
		super(parentTask, providerConnection);
		this.vmInfoSpec = vmInfoSpec;
		this.vmIndex = vmIndex;
		this.commonSnapshotName = commonSnapshotName;
		
		logger.debug("Creating a new CreateSnapshotAction for Task {}", parentTask);

		this.mSharesNum = cpeActionShares.getCreateSnapshotShares();
	}

	@Override
	public void execute(ActionInParam actionParams) throws CPException {
		
		logger.debug("Executing action {}", this);
		
		final String snapshotName;
		if (providerConnection.getHypervisorCapabilities().isUniqueSnapshotNameRequired()) {

			// MOIDs are needed only to build the unique name, so the spec is checked and filled
			// only on this path.
			buildVmInfoSpec(actionParams);

			snapshotName = getUniqueSnapshotName();
		} else {
			snapshotName = commonSnapshotName;
		}
		
		providerConnection.createSnapshot(vmInfoSpec, vmIndex, snapshotName, providerCallback);
	}

	/**
	 * Get unique snapshot name for the VM
	 */
	private String getUniqueSnapshotName() {
		// snapshotName: <moid>-<name_up_to_4_chars>-<commonSnapshotName>
		int vmNamePrefixLen = Math.min(vmInfoSpec.vmNames[vmIndex].length(), 4);
		// E.g. MOID "vm-42", name "ab" and common name "snap" give "vm-42-ab-snap"; names shorter
		// than four characters are used whole.
		return String.format("%s-%s-%s", 
				vmInfoSpec.vmMOIDs[vmIndex], vmInfoSpec.vmNames[vmIndex].substring(0, vmNamePrefixLen), commonSnapshotName);
	}

	/**
	 * Build provider spec's VM Spec - add reference to source VM.
	 */
	private void buildVmInfoSpec(ActionInParam actionParams) {
		
		// Only a spec without MOIDs is filled, and then with a single entry, so vmIndex must be 0
		// for that case to pass the bound check below.
		if (vmInfoSpec.vmMOIDs == null) {
			if (actionParams instanceof ExecuteParam p) {
				VmInfo vmInfo = p.getVmInfo();
				if (vmInfo != null && vmInfo.moid != null) {
					vmInfoSpec.vmMOIDs = new String[] { vmInfo.moid };
				} else {
					Assert.fail("Failed to retrieve VM MOID from action params");
				}
			} else {
				Assert.fail("Invalid ActionInParam for CreateSnapshotAction: " + actionParams);
			}
		}
		// Guards the array reads in getUniqueSnapshotName, e.g. one MOID with vmIndex 1 fails
		// here.
		if (vmInfoSpec.vmMOIDs.length <= vmIndex) {
			Assert.fail(String.format("Invalid VM Index for CreateSnapshotAction. vmIndex: %d, vmCount: %d.", 
					vmIndex, vmInfoSpec.vmMOIDs.length));
		}
	}

	@Override
	protected void handleProviderResult(ProviderTaskStatus status, Object data, CPException cpException,
			RetryOperation retryOperation) throws CPException {
		
		// Defaults to no retry, so a throw below leaves the base callback reporting Error without
		// retrying.
		retryOperation.retry = false;

		if (status == ProviderTaskStatus.Success) {
			if (!(data instanceof String)) {
				throw new CPException("Snapshot id is not a string");
			}
			// Any failure here, including an empty id, is rethrown as a CPException carrying the
			// same message.
			try {
				snapshotId = (String) data;
				Assert.notNullOrEmpty(snapshotId, "Empty snapshot id");
				logger.debug("Snapshot created for VM {}. Snapshot Id - {} ", vmInfoSpec.vmUUIDs[vmIndex], snapshotId);
			} catch(Exception e) {
				throw new CPException(e.getMessage());
			}
		}

		if (status == ProviderTaskStatus.Error) {
			// Retry in case the call fails with a retryable fault
			if (cpException != null && cpException.getFaultType().isRetryable()) {
				retryOperation.retry = true;
			}
		}
	}

	public String getResultSnapshotId() {
		return snapshotId;
	}
}
