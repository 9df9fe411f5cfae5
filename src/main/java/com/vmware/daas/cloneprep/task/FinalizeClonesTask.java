/*
 * Finalizes a batch of clones by creating one FinalizeSingleCloneTask for each entry in the
 * CloneFinalizeSpec's singleCloneSpecs array and running them together through a single
 * ExecuteMultipleTasksAction. The constructor resolves the provider connection from the spec,
 * builds and registers the action links, and then creates a task state whose total shares come
 * from the registered actions. Each subtask receives the shared connection and the whole finalize
 * spec, together with its own per-clone spec.
 */
package com.vmware.daas.cloneprep.task;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.providersubsystem.ProviderConnectionFactory;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneFinalizeSpec;
import com.vmware.daas.cloneprep.workflowengine.ActionLink;
import com.vmware.daas.cloneprep.workflowengine.ProgressRegisterableTask;
import com.vmware.daas.cloneprep.workflowengine.ServiceEndPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FinalizeClonesTask extends ProgressRegisterableTask {
    private static final CPLogger logger = new CPLogger(FinalizeClonesTask.class);
    private final IProviderConnection providerConnection;
    private final CloneFinalizeSpec finalizeSpec;

    public FinalizeClonesTask(Request request, CloneFinalizeSpec finalizeSpec) throws CPException {
        super(request);
        this.finalizeSpec = finalizeSpec;
        // This is assigned before build() because every subtask captures this connection.
        this.providerConnection = ProviderConnectionFactory.getInstance().getProviderConnection(finalizeSpec.providerConnSpec);
        Assert.notNull(providerConnection, "providerConnection is null");
        List<ActionLink> actionLinks = build();
        this.addActionLinks(actionLinks);
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        // This relies on addActionLinks having run first, since shares are taken from
        // getActions().
        taskDo.setTotalShares(Util.getTotalShares(this.getActions())); 
        this.setTaskState(taskDo);
    } // constructor

    private ActionLink createActionLinkForFinalizeSingleCloneTask(CloneFinalizeSpec finalizeSpec) throws CPException {
        List<FinalizeSingleCloneTask> subTasks = new ArrayList<>();
        // The array is not checked for emptiness here. An empty array yields an action over zero
        // subtasks, and a null array throws NullPointerException when its length is read.
        for (int i = 0; i < finalizeSpec.singleCloneSpecs.length; i++) {
            FinalizeSingleCloneTask subTask = new FinalizeSingleCloneTask(this.getRequest(), this.providerConnection, this.finalizeSpec,
                            this.finalizeSpec.singleCloneSpecs[i]);
            subTasks.add(subTask);
        }
        ServiceEndPoint srvEndPoint = new ServiceEndPoint(finalizeSpec.providerConnSpec);
        // The endpoint comes from the same providerConnSpec that the connection was resolved from.
        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this, subTasks.toArray(new FinalizeSingleCloneTask[subTasks.size()]), srvEndPoint);
        return new ActionLink(action, null, null, null);
    }

    /**
     * Always returns a list holding exactly one link.
     */
    public List<ActionLink> build() throws CPException
    {
        List<ActionLink> actionLinks = new ArrayList<>();
        actionLinks.add(createActionLinkForFinalizeSingleCloneTask(finalizeSpec));
        return actionLinks;
    }
}
