/*
 * Resolves a provider connection from the refresh spec, builds a one-link action chain through
 * build(), then records task state whose total shares are counted from those actions. build()
 * delegates to the refresh link method, which checks the clone UUID list, creates one sub-task per
 * array index, and wraps them all in one action tied to a service endpoint made from the same
 * provider connection spec.
 */
package com.vmware.daas.cloneprep.task;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.model.cpe.CloneRefreshSpec;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.providersubsystem.ProviderConnectionFactory;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.workflowengine.ActionLink;
import com.vmware.daas.cloneprep.workflowengine.ProgressRegisterableTask;
import com.vmware.daas.cloneprep.workflowengine.ServiceEndPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Refreshes clones by running one RefreshSingleCloneTask per clone UUID under a single
 * ExecuteMultipleTasksAction. Unlike the other tasks, it sets no inter-task lock.
 */
public class RefreshClonesTask extends ProgressRegisterableTask {

    private IProviderConnection providerConnection;

    private final CloneRefreshSpec refreshSpec;

    public RefreshClonesTask(Request request, CloneRefreshSpec refreshSpec) throws CPException {
        super(request);

        this.refreshSpec = refreshSpec;

        this.providerConnection = ProviderConnectionFactory.getInstance()
                .getProviderConnection(refreshSpec.providerConnSpec);
        // A null connection stops construction here, before any action is built.
        Assert.notNull(providerConnection, "providerConnection is null");

        // build() runs inside the constructor, so refreshSpec and providerConnection must already
        // be assigned above this line.
        addActionLinks(build());

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        // Total shares are counted from the actions addActionLinks just added, so this must follow
        // it.
        taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
        this.setTaskState(taskDo);
    }

    /**
     * Perform one refresh clone operation per subtask
     */
    private ActionLink createActionLinkForRefreshSingleCloneTasks(CloneRefreshSpec refreshSpec)
            throws CPException {
        List<RefreshSingleCloneTask> subTasks = new ArrayList<RefreshSingleCloneTask>();

        String[] cloneUUIDs = refreshSpec.cloneUUIDs;
        // A null or empty UUID list fails here, before any sub-task is built.
        Assert.notNullOrEmpty(cloneUUIDs, "cloneUUIDs to be refreshed must be supplied");

        for (int i = 0; i < cloneUUIDs.length; i++) {
            // Each sub-task gets an index into cloneUUIDs and the whole spec, so the index must
            // match the array order.
            RefreshSingleCloneTask subTask = new RefreshSingleCloneTask(getRequest(),
                    providerConnection, i, this.refreshSpec);
            subTasks.add(subTask);
        }

        // The endpoint comes from the same connection spec that produced providerConnection.
        ServiceEndPoint srvEndPoint = new ServiceEndPoint(refreshSpec.providerConnSpec);
        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
                subTasks.toArray(new RefreshSingleCloneTask[subTasks.size()]),
                srvEndPoint);
        return new ActionLink(action, null, null, null);
    }

    public List<ActionLink> build() throws CPException {
        List<ActionLink> actionLinks = new ArrayList<ActionLink>();
        // The field itself is passed in, so the parameter that the method checks and the
        // this.refreshSpec given to each sub-task are the same spec.
        actionLinks.add(createActionLinkForRefreshSingleCloneTasks(refreshSpec));
        return actionLinks;
    }

}
