/*
 * Issues a single create-VM-container request from a TemplateSpec, with its share count taken from
 * cpeActionShares. Retry and completion follow the base policy, so any result carrying a retryable
 * fault is retried.
 */
package com.vmware.daas.cloneprep.action.cpe;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.service.TemplateSpec;
import com.vmware.daas.cloneprep.workflowengine.Task;

public class CreateVmContainerAction extends CpeAction {

	private static final CPLogger logger = new CPLogger(CreateVmContainerAction.class);

	private final TemplateSpec templateSpec;

	/**
	 * Constructor
	 * 
	 * @param parentTask
	 * @param providerConnection
	 * @param templateSpec
	 */
	public CreateVmContainerAction(Task parentTask,
			IProviderConnection providerConnection,
			TemplateSpec templateSpec) {

		super(parentTask, providerConnection);
		// Stored unchecked, and passed as is to the provider call.
		this.templateSpec = templateSpec;

		logger.debug("Creating a new CreateVmContainerAction for Task {}", parentTask);

		this.mSharesNum = cpeActionShares.getCreateVmContainerShares();
	}

	@Override
	public void execute(ActionInParam actionParams) throws CPException {
		
		logger.debug("Executing action {}", this);
		// actionParams is unused; the container spec comes only from the constructor.
		providerConnection.createVmContainer(templateSpec, providerCallback);
	}
}
