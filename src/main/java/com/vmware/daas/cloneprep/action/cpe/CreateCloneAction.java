/*
 * Wraps a single clone-VM request as a workflow action. The constructors store the provisioning
 * specs and pick a share count, and execute records its start time before handing the specs and
 * the inherited providerCallback to the connection's cloneVM. Completion, retries and results come
 * from the base callback, since no result handler is overridden here.
 */
package com.vmware.daas.cloneprep.action.cpe;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
import com.vmware.daas.cloneprep.workflowengine.Task;

/**
 * Action to create a clone VM on a provider.
 */
public class CreateCloneAction extends LargeSharesCpeAction {

    private static final CPLogger logger = new CPLogger(CreateCloneAction.class);

    private final CloneProvisioningSpec provSpec;
    private final SingleCloneCreationSpec singleCloneCreationSpec;
	/**
	 * Passed straight to cloneVM, and also selects between the template and VM share counts.
	 */
	private boolean isCloneFromTemplate;

    /**
     * Constructor
     * 
     * @param parentTask
     * @param providerConnection
     * @param provSpec
     * @param singleCloneCreationSpec
     */
    public CreateCloneAction(Task parentTask, 
    			IProviderConnection providerConnection, 
    			CloneProvisioningSpec provSpec,
    			SingleCloneCreationSpec singleCloneCreationSpec) {
		
    	// The base constructor validates parentTask and providerConnection and sets
    	// cpeActionShares, which the share lookup below reads.
    	super (parentTask, providerConnection);
		
    	logger.debug("Creating a new CreateCloneAction for Task {}", parentTask);
		
		this.provSpec = provSpec;
		this.singleCloneCreationSpec = singleCloneCreationSpec;
		
		// This overload always clones from a VM, so it uses the clone-from-VM shares.
		this.isCloneFromTemplate = false;
		this.mSharesNum = cpeActionShares.getCloneFromVmShares();
    }
    
    public CreateCloneAction(Task parentTask, 
			IProviderConnection providerConnection, 
			CloneProvisioningSpec provSpec,
			SingleCloneCreationSpec singleCloneCreationSpec,
			boolean isCloneFromTemplate) {

		super (parentTask, providerConnection);
		
		logger.debug("Creating a new CreateCloneAction for Task {}", parentTask);
		
		this.provSpec = provSpec;
		this.singleCloneCreationSpec = singleCloneCreationSpec;
		this.isCloneFromTemplate = isCloneFromTemplate;
		
		// The share count follows the clone source, e.g. true takes getCloneFromTemplateShares.
		if (isCloneFromTemplate) {
			this.mSharesNum = cpeActionShares.getCloneFromTemplateShares();
		} else {
			this.mSharesNum = cpeActionShares.getCloneFromVmShares();
		}
    }
    
    @Override
    public void execute(ActionInParam unused) throws CPException {
		
    	logger.debug("Executing action to create a clone VM: {}", singleCloneCreationSpec.cloneName);
    	    	
    	// Stamped before the provider call is issued.
    	markExecutionStartTime();
    	providerConnection.cloneVM(provSpec, singleCloneCreationSpec, isCloneFromTemplate, providerCallback);
    }

}
