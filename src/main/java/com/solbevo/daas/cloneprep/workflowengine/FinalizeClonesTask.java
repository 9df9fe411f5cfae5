/*
 * Finalizes a batch of clones as one task that fans out to per-clone finalize tasks. The
 * constructor opens a vCenter connection from the spec and checks version support. It takes an
 * image link lock derived from the master VM found through the lookup spec. It then builds a
 * single link whose action runs one FinalizeSingleCloneTask per clone spec. The request,
 * connection and finalize spec are shared by every sub-task.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.internalvm.InternalVmLookupSpec;
import com.solbevo.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneFinalizeSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneFinalizeSpec;
import com.solbevo.daas.cloneprep.service.VcConfig;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.solbevo.daas.vimclient.VcVersion;
import com.solbevo.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FinalizeClonesTask extends ProgressRegisterableTask implements ActionListGenerator {

    private final IVcConnection vcConnection;
    private final ServiceEndPoint srvEndpoint;
    private final InternalVmLookupSpec lookupSpec;
    private final CloneFinalizeSpec finalizeSpec;

    public FinalizeClonesTask(Request request, CloneFinalizeSpec finalizeSpec) throws CPException {
        super(request);
        Assert.notNull(finalizeSpec, "Input clone uuids is null or empty");
        this.finalizeSpec = finalizeSpec;
        VcConfig.VcConnectionSpec vcSpec = finalizeSpec.vcConnSpec;
        // A null parentsDisabled is treated as false by Boolean.TRUE.equals; the remaining
        // connection fields are copied from the spec unchanged.
        VimClientConfig vcConfig = new VimClientConfig(
                vcSpec.vcConnId.urlEndPoint, vcSpec.vcConnId.userName, vcSpec.password,
                true, vcSpec.sslCertThumbprint, vcSpec.sslCertThumbprintAlgo,
                vcSpec.computePolicies, vcSpec.featureSet, Boolean.TRUE.equals(vcSpec.parentsDisabled));
        this.vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
        // The connection is asserted non-null and its version validated before any lookup runs
        // against it.
        Assert.notNull(vcConnection, "vcConnection is null");
        VcVersion version = this.vcConnection.getVcVersion();
        version.validateVersionSupport();
        this.srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.VirtualCenter,
                vcSpec.vcConnId.urlEndPoint);
        this.lookupSpec = InternalVmLookupUtil.fromFinalizeSpec(finalizeSpec);
        // The lock comes from the master VM's core properties, so building it already queries
        // vCenter through this connection.
        LockManager.InterTaskLock imageLinkReadLock = LockManager.createImageLinkLock(
                InternalVmLookupUtil.getMasterVmCoreProperties(vcConnection, lookupSpec), getClass());
        this.setInterTaskLock(imageLinkReadLock);
        this.addActionLinks(build(version));

        // Shares in the task state are summed over the links just added, so addActionLinks must
        // come first.
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    /**
     * Using subTask as construction, return an action
     */
    private ActionLink createActionLinkForFinalizeClonesTask() throws CPException {
        // One sub-task per entry of singleCloneSpecs, in array order; an empty array gives an
        // action with no sub-tasks.
        List<FinalizeSingleCloneTask> subTasks = new ArrayList<FinalizeSingleCloneTask>();
        SingleCloneFinalizeSpec[] cloneSpecs = finalizeSpec.singleCloneSpecs;
        for (SingleCloneFinalizeSpec cloneSpec : cloneSpecs) {
            FinalizeSingleCloneTask subTask = new FinalizeSingleCloneTask(this.getRequest(), this.vcConnection, finalizeSpec, cloneSpec);
            subTasks.add(subTask);
        }
        // The VirtualCenter endpoint built in the constructor is passed along with the sub-task
        // array.
        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this, subTasks.toArray(new FinalizeSingleCloneTask[subTasks.size()]), this.srvEndpoint);
        ActionLink actionLink = new ActionLink(action,
                null,
                null,
                null);
        return actionLink;
    }

    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {
        version.validateVersionSupport();
        List<ActionLink> actionLinks = new ArrayList<ActionLink>();
        actionLinks.add(createActionLinkForFinalizeClonesTask());
        return actionLinks;
    }
}
