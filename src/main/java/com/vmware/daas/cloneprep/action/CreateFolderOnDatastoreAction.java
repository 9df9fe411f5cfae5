/*
 * Creates a directory named folderName in the given datacenter through the connection, then
 * reports success at once through vcCallback; actionParams is not used.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

public class CreateFolderOnDatastoreAction extends VcAction {

    private static final CPLogger logger = new CPLogger(CreateFolderOnDatastoreAction.class);

    private final String folderName;

    private final String dcMoid;

    public CreateFolderOnDatastoreAction(final Task parentTask, final IVcConnection vcConnection,
            final String rpMoid, final String dcMoid, final String folderName) {
        super(parentTask, vcConnection, rpMoid);
        this.folderName = folderName;
        this.dcMoid = dcMoid;
        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new CreateFolderOnDatastoreAction for Task " + parentTask);
        }
    }


    @Override
    public void execute(final ActionInParam actionParams) throws CPException {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating directory {} on datacenter {}", folderName, dcMoid);
        }

        // Success is reported only after this call returns. An exception from it propagates out of
        // execute, and the callback is not invoked.
        vcConnection.makeDirectory(folderName, dcMoid);
        vcCallback.invoke(VcTaskStatus.Success, null);
    }
}
