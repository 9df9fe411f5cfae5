/*
 * Moves a VM to another host through vCenter and, on success, updates the host recorded on the
 * cached VM. execute stores the VM and host ids on the action, installs RelocateVmCallback as
 * vcCallback, and then starts the relocation. When the task completes, the callback reads those
 * ids to look up the cached VM, then hands the outcome to the base completion callback.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

import org.apache.commons.lang3.StringUtils;

public class RelocateVmAction extends VcAction {
	private static final CPLogger logger = new CPLogger(RelocateVmAction.class);


	/**
	 * Written by execute and read by the callback when the relocation task completes.
	 */
	private String vmMoId;
	private String hostMoId;

	/**
	 * Inner class, so it reads the enclosing action's ids and vcConnection.
	 */
	public class RelocateVmCallback extends VcCompletionCallback {

		private RelocateVmCallback(VcAction action) {
			super(action);
		}

		@Override
		public void invoke(VcTaskStatus status, Object result) {
			try {
			    // Only a successful relocation touches the cache; a VM not found in the cache is
			    // skipped.
			    if (status == VcTaskStatus.Success) {
   				CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(vmMoId);
   				if (vm != null) {
   				    vm.updateHost(hostMoId);
   				}
   				
   			    }
			} catch (Exception e) {
				// The return in this catch does not skip the finally block.
				logger.warn("Exception encountered during RelocateVmCallback handling", e);
				return;
			} finally {
				// Always forwards the original status and result, so a relocation that succeeded
				// in vCenter still completes as success even if the cache update threw.
				super.invoke(status, result);
			}
		}
	}

	public static class ExecuteParam implements ActionInParam {

		private String vmMoId;
		private String hostMoId;

		public ExecuteParam(String vmMoId, String hostMoId) {
			// isNotEmpty rejects both null and the empty string.
			Assert.that(StringUtils.isNotEmpty(vmMoId), "vmMoId should not be null!");
			Assert.that(StringUtils.isNotEmpty(hostMoId), "hostMoId should not be null!");
			this.vmMoId = vmMoId;
			this.hostMoId = hostMoId;
		}

		public String getVmMoId() {
			return vmMoId;
		}

		public String getHostMoId() {
			return hostMoId;
		}

	}

	public RelocateVmAction (Task parentTask, IVcConnection vcConnection, String rpMoid) {
		super(parentTask, vcConnection, rpMoid);
		this.mSharesNum = 10;
	}

	@Override
	public void execute(ActionInParam actionParams) throws CPException {
		Assert.notNull(actionParams, "Null input parameter passed.");
		Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: "
				+ actionParams.getClass().getName());

		ExecuteParam inParam = (ExecuteParam) actionParams;
		// Installed before relocateVm so that completion goes through the host-updating callback.
		this.vcCallback = new RelocateVmCallback(this);
		this.vmMoId = inParam.getVmMoId();
		Assert.notNull(vmMoId, "NULL VM passed for RelocateVmAction");
		this.hostMoId = inParam.getHostMoId();
		Assert.notNull(hostMoId, "NULL HOST passed for RelocateVmAction");
		vcConnection.relocateVm(vmMoId, hostMoId, vcCallback);
	}
}
