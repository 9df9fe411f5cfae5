/*
 * Finds or creates a VM folder and reports its moid through getResultFolderMoId. The folder name
 * is either given directly or derived from an internal VM type. The parent folder is either given
 * or, when null, taken as the VM folder of the resource pool's datacenter. execute looks the name
 * up for the resource pool and creates the folder only if it is absent, treating a duplicate-name
 * failure as an existing folder. Completion goes synchronously through vcCallback: null on
 * success, or the exception on vCenter errors.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPResourcePool;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

/**
 * Create folder action: either create a folder based on folder type or create a
 * folder with a customized folder name.
 *
 */
public class CreateFolderAction extends VcAction {

    private static final CPLogger logger = new CPLogger(CreateFolderAction.class);

    /**
     * Parent of a new folder. The name-based constructor allows null, which execute resolves from
     * the resource pool.
     */
    private String rootFolderMoId;

    private String folderName;

    private InternalVmType folderType;

    private final String rpMoid;

    /**
     * Moid of the created or found folder; null until execute succeeds.
     */
    private String resultFolderMoId;

    public CreateFolderAction(final Task parentTask, final IVcConnection vcConnection
            , String rootFolderMoId, InternalVmType folderType, String rpMoid) {
        super(parentTask, vcConnection, rpMoid);
        Assert.notNull(rootFolderMoId, "rootFolderMoId cannot be null");
        this.rootFolderMoId = rootFolderMoId;
        Assert.notNull(folderType, "InternalVmType cannot be null");
        this.folderType = folderType;
        this.rpMoid = rpMoid;
        mSharesNum = 5;
        logger.debug("Creating a new CreateFolderAction for task {} with folder moid {}",
                parentTask, rootFolderMoId);
    }

    /**
     * Name-based constructor. folderType stays null, which is harmless because execute derives a
     * name from the type only when folderName is null.
     */
    public CreateFolderAction(final Task parentTask, final IVcConnection vcConnection
            , String folderName, String rootFolderMoId, String rpMoid) {
        super(parentTask, vcConnection, rpMoid);
        Assert.notNull(folderName, "folderName cannot be null");
        this.folderName = folderName;
        this.rootFolderMoId = rootFolderMoId;
        this.rpMoid = rpMoid;
        mSharesNum = 5;
        logger.debug("Creating a new CreateFolderAction for task {} with folder name {}",
                parentTask, folderName);
    }

    private String getFolderNameByType(InternalVmType type) {
        String folderName = null;
        // Any type without a case leaves the name null and fails the assertion below.
        switch (type) {
        case INTERNAL_TEMPLATE:
            folderName = Util.getInternalTemplateFolderName();
            break;
        case REPLICA:
            folderName = Util.getReplicaVmFolderName();
            break;
        case PARENT:
            folderName = Util.getParentVmFolderName();
            break;
        case RESYNC_SURROGATE:
            folderName = Util.getResyncVmFolderName();
            break;
        }
        Assert.notNull(folderName, "Failed to get folder name for folder type: "
                + type.name());
        return folderName;
    }

    @Override
    public void execute(final ActionInParam actionParams) throws CPException {
        CPFolder folder = null;
        if (folderName == null) {
            folderName = getFolderNameByType(this.folderType);
        }
        try {
            if (rootFolderMoId == null) {
                CPResourcePool cpRp = vcConnection.getResourcePoolByMoid(rpMoid);
                rootFolderMoId = vcConnection.getVmFolder(cpRp.getDataCenterMoid());
            }
            // Lookup and creation run under a class-wide lock, so two actions in this process
            // cannot both find the folder missing and both create it.
            synchronized(CreateFolderAction.class) {
                folder = vcConnection.getFolderForRPByName(folderName, rpMoid);
                try {
                    if (folder == null) {
                        this.resultFolderMoId = vcConnection.createFolder(rootFolderMoId, folderName);
                    }
                } catch (CPVcSubsystemException e) {
                    // A duplicate name means the folder already exists, so it is read again. If it
                    // still cannot be found, the original error is rethrown.
                    if (e.isDuplicateName()) {
                        logger.warn("Folder {} already exists", folderName);
                        folder = vcConnection.getFolderForRPByName(folderName, rpMoid);
                        if (folder == null) {
                            logger.warn("Failed to get moid for existing Folder {}", folderName);
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                }
            }
            // When the folder was found, its moid is used; otherwise resultFolderMoId keeps the
            // value createFolder returned.
            if (folder != null) {
                this.resultFolderMoId = folder.getMoid();
            }
            // Success carries no result; callers read getResultFolderMoId instead.
            vcCallback.invoke(VcTaskStatus.Success, null);
        } catch (CPVcException | CPVcSubsystemException e) {
            // Only these vCenter exception types are reported to the callback; any other exception
            // propagates out of execute.
            vcCallback.invoke(VcTaskStatus.Error, e);
        }
    }

    public String getResultFolderMoId() { return this.resultFolderMoId; }

}
