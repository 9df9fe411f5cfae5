/*
 * Asks the provider to create a template from a source VM described by a TemplateVmSpec. If the
 * spec has no source yet, execute builds one from the VM MOID carried in an ExecuteParam and
 * writes it into the spec. It then calls createTemplate with the shared callback. The result only
 * decides retries: Error with a retryable fault is retried, and success is just logged.
 */
package com.vmware.daas.cloneprep.action.cpe;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.model.cpe.TemplateVmSpec;
import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.vmware.daas.cloneprep.service.SourceTemplateSpec;
import com.vmware.daas.cloneprep.workflowengine.Task;

public class CreateTemplateAction extends CpeAction {

	private static final CPLogger logger = new CPLogger(CreateTemplateAction.class);

	/**
	 * Mutated by execute when its source is absent, so a filled source stays on this object for
	 * reruns.
	 */
	private final TemplateVmSpec templateVmSpec;
	
	/**
	 * Set only when the source is built from action params.
	 */
	private VmInfo sourceVmInfo;

	/**
	 * Parameters to execute
	 */
	public static class ExecuteParam implements ActionInParam {

		private final VmInfo sourceVmInfo;

		public ExecuteParam(VmInfo sourceVmInfo) {
			this.sourceVmInfo = sourceVmInfo;
		}

		public VmInfo getVmInfo() {
			return sourceVmInfo;
		}
	}
	
	/**
	 * Constructor
	 * 
	 * @param parentTask
	 * @param providerConnection
	 * @param templateVmSpec
	 */
	public CreateTemplateAction(Task parentTask,
								IProviderConnection providerConnection,
								TemplateVmSpec templateVmSpec) {
		
		super(parentTask, providerConnection);
		this.templateVmSpec = templateVmSpec;
		
		logger.debug("Creating a new CreateTemplateAction for Task {}", parentTask);
		
		this.mSharesNum = cpeActionShares.getCreateTemplateShares();
	}

	@Override
	public void execute(ActionInParam actionParams) throws CPException {
		
		logger.debug("Executing action {}", this);
		
		// A preset source wins, and actionParams are then ignored.
		if (templateVmSpec.source == null) {
			buildSourceVmInfo(actionParams);
		}
		
		providerConnection.createTemplate(templateVmSpec, providerCallback);
	}

	/**
	 * Builds Source VM info from ExecuteParam
	 */
	private void buildSourceVmInfo(ActionInParam actionParams) throws CPException {
		
		// Any other parameter type, including null, fails with a CPException.
		if (actionParams instanceof ExecuteParam) {
			ExecuteParam executeParam = (ExecuteParam) actionParams;
			sourceVmInfo = executeParam.getVmInfo();
	
			if (sourceVmInfo == null) {
				throw new CPException("Source VM info is required to create template");
			}

			SourceTemplateSpec sourceTemplateSpec = new SourceTemplateSpec();
			// Only the MOID is copied into the new source spec.
			sourceTemplateSpec.vmMoId = sourceVmInfo.moid;
			templateVmSpec.source = sourceTemplateSpec;
			return;
		}
		throw new CPException("Invalid action parameters passed to CreateTemplateAction");
	}

	@Override
	protected void handleProviderResult(ProviderTaskStatus status, Object data,
			CPException cpException, RetryOperation retryOperation) throws CPException {
		
		// Other non-success statuses, such as TimedOut, are never retried by this action.
		retryOperation.retry = false;

		if (status == ProviderTaskStatus.Success) {
			logger.debug("CreateTemplateAction succeeded with data: {}", data);
		}

		if (status == ProviderTaskStatus.Error) {
			// Retry in case the call fails with a retryable fault
			if (cpException != null && cpException.getFaultType().isRetryable()) {
				retryOperation.retry = true;
			}
		}
	}
}
