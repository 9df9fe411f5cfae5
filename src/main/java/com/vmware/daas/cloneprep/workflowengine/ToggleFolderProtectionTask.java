/*
 * Builds, at construction, one protection-toggle action per internal VM folder, and the task's
 * progress state is sized from those actions. Folders are grouped by data center moid. Each group
 * is queried for the VMs under its folders. If any folder in a data center holds a VM, every
 * folder of that data center gets the disabled-method set; otherwise all of them get the
 * empty-folder enabled set. The constructor must assign the folder list before calling build, and
 * must add the links before counting shares.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ToggleProtectEntityAction;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Protect/unprotect the internal VM folders, grouped per data center.
 *
 */

public class ToggleFolderProtectionTask extends ProgressRegisterableTask
        implements ActionListGenerator, ProgressUpdateable {

    private final CPLogger logger = new CPLogger(ToggleFolderProtectionTask.class);
    private final IVcConnection vcConnection;
    /**
     * Read only by build, which the constructor calls. A null list would throw
     * NullPointerException when iterated; an empty list yields no links.
     */
    List<CPFolder> internalVmFolders;

    public ToggleFolderProtectionTask(Request request, IVcConnection vcConnection,
            List<CPFolder> internalVmFolders) throws CPException {
        super(request);
        Assert.notNull(vcConnection, "vcConnection is null");
        this.vcConnection = vcConnection;
        this.internalVmFolders = internalVmFolders;
        VcVersion version = this.vcConnection.getVcVersion();
        // build runs inside the constructor, so vcConnection and internalVmFolders must already be
        // assigned above.
        addActionLinks(build(version));
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(),
                getClass().getSimpleName());
        // Must follow addActionLinks so that the share total covers the links just added.
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }


    /**
     * Return the link that enables or disables the folder methods
     */
    protected ActionLink createActionLinksForFolderProtection(final String folderMoid,
            boolean enable) {
        ToggleProtectEntityAction protectFolderAction;
        // The flag picks the method list and is also passed as the action's boolean: true with
        // EMPTY_FOLDER_ENABLED_METHODS, false with FOLDER_DISABLED_METHODS.
        if (enable) {
            protectFolderAction = new ToggleProtectEntityAction(this, vcConnection,
                    MoType.FOLDER, true, VcConstants.EMPTY_FOLDER_ENABLED_METHODS, null);
        } else {
            protectFolderAction = new ToggleProtectEntityAction(this, vcConnection,
                    MoType.FOLDER, false, VcConstants.FOLDER_DISABLED_METHODS, null);
        }

        ActionLink actionLink = new ActionLink(protectFolderAction,
                new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                        // Runs when the action executes, not when the link is built. It supplies
                        // the captured folder moid with a zero-second time span.
                        return new ToggleProtectEntityAction.ExecuteParam(folderMoid,
                                TimeSpan.fromSeconds(0));
                    }
                },
                null, null);
        return actionLink;
    }

    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {
        version.validateVersionSupport();
        List<ActionLink> links = new ArrayList<>();

        // Data center moid maps to that data center's folders.
        Map<String, List<CPFolder>> dataCenterFolderMap = new HashMap<String, List<CPFolder>>();

        for (CPFolder folder : internalVmFolders) {
            List<CPFolder> f = dataCenterFolderMap.get(folder.getDataCenterMoid());
            // The first folder seen for a data center starts a new list. Putting the same list
            // back for later folders is harmless.
            if (f == null) {
                f = new ArrayList<CPFolder>();
            }
            f.add(folder);
            dataCenterFolderMap.put(folder.getDataCenterMoid(), f);
        }

        for (String dataCenter : dataCenterFolderMap.keySet()) {
            List<CPFolder> fs = dataCenterFolderMap.get(dataCenter);
            // The decision is per data center. For folders A with 0 VMs and B with 3 VMs in the
            // same data center, enable becomes false, so both A and B get disable links.
            boolean enable = true;

            for (CPFolder folder : fs) {
                List<CPVirtualMachine> vms = vcConnection.getAllVirtualMachinesByFolder(folder.getMoid());

                if (logger.isDebugEnabled()) {
                    logger.debug("InternalVmSweeper found " + vms.size() + " internal vms " +
                            "under the folder " + folder.getMoid());
                }

                if (vms.size() != 0) {
                    enable = false;
                    if (logger.isDebugEnabled()) {
                        logger.debug("The folder " + folder.getMoid() +
                                "is not empty, need protection.");
                    }
                    // One non-empty folder fixes the outcome, so the remaining folders are not
                    // queried.
                    break;
                }
            }

            // Every folder in the group gets a link with the shared flag. The order of data
            // centers follows HashMap iteration and is not defined.
            for (CPFolder folder : fs) {
                links.add(createActionLinksForFolderProtection(folder.getMoid(), enable));
            }
        }
        return links;
    }
}
