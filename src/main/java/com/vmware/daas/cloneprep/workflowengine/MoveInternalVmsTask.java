/*
 * Builds a task that moves VMs into folders, with one move action for each pair of outer and inner
 * key in a nested map. The constructor checks its arguments and the VC version, then calls build
 * to turn the map into action links. It then creates a task state whose total shares are summed
 * over those actions. build reads the stored map, so the fields must be set before it runs.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.MoveVmFolderAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/*
 * Task to move internal virtual machines to their folders.
 */
public class MoveInternalVmsTask extends ProgressRegisterableTask implements ActionListGenerator {

    private final IVcConnection vcConnection;
    /**
     * Outer key is passed as rpMoid, inner key as the folder moid, and each value holds the VM
     * moids to move there.
     */
    private final Map<String, Map<String, Set<String>>> rpFolderVms;

    /**
     * @param request request object for parent task.
     * @param vcConnection vc connection.
     * @param rpFolderVms map of rps and folder with associated vms.
     * @throws CPException if an argument is null or the VC version is not supported.
     */
    public MoveInternalVmsTask(final Request request, final IVcConnection vcConnection,
            final Map<String, Map<String, Set<String>>> rpFolderVms) throws CPException {
        super(request);
        Assert.notNull(rpFolderVms, "rpFolderVms is null");
        Assert.notNull(this.requestId, "Request Id is null");
        Assert.notNull(vcConnection, "vcConnection is null");

        // Both fields are assigned before build runs in the constructor, because build iterates
        // rpFolderVms and createActionLink uses vcConnection.
        this.vcConnection = vcConnection;
        this.rpFolderVms = rpFolderVms;

        final VcVersion version = this.vcConnection.getVcVersion();
        // Per the constructor's contract, an unsupported version throws CPException here, before
        // any action is created.
        version.validateVersionSupport();
        addActionLinks(this.build(version));
        final TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        // Shares are summed only after the links are added, so the total covers every move action,
        // and an empty map leaves no actions to count.
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    /*
     * Creates Action link for MoveVmFolder action with the given input param.
     */
    private ActionLink createActionLinkForMoveInternalVmsTask(final String rpMoid, final String folderMoid, final String[] vmMoids) throws CPException {
        final MoveVmFolderAction moveFolderAction = new MoveVmFolderAction(this, this.vcConnection, folderMoid, rpMoid);
        final ActionLink actionLink = new ActionLink(moveFolderAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                // The VM list is handed over only when the action is invoked, from the array
                // captured when the link was built.
                return new MoveVmFolderAction.ExecuteParam(vmMoids);
            }
        }, null, null);
        return actionLink;
    }

    @Override
    public List<ActionLink> build(final VcVersion version) throws CPException {
        final List<ActionLink> actionLinks = new ArrayList<ActionLink>();

        // For example, {rpA: {f1: {v1, v2}, f2: {v3}}} gives two links, (rpA, f1, [v1, v2]) and
        // (rpA, f2, [v3]), in the maps' iteration order.
        for (Map.Entry<String, Map<String, Set<String>>> rpFolderVm : rpFolderVms.entrySet()) {
            final String rpMoid = rpFolderVm.getKey();
            final Map<String, Set<String>> folderVms = rpFolderVm.getValue();

            for (Map.Entry<String, Set<String>> folderVm : folderVms.entrySet()) {

                final String folder = folderVm.getKey();
                final Set<String> vms = folderVm.getValue();
                // An empty VM set still yields a link, carrying an empty array.
                final String[] vmMoids = vms.toArray(new String[vms.size()]);
                actionLinks.add(this.createActionLinkForMoveInternalVmsTask(rpMoid, folder, vmMoids));
            }
        }
        return actionLinks;
    }
}
