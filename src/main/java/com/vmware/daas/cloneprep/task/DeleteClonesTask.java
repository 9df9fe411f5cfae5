/*
 * Deletes a set of clones by creating one DeleteSingleCloneTask for each UUID in the
 * CloneDeleteSpec and wrapping them all in a single ExecuteMultipleTasksAction. The constructor
 * first resolves the provider connection from the spec. It then builds and registers the action
 * links, and only after that creates the task state, whose total shares come from the registered
 * actions. Every subtask shares the same provider connection and spec, and each one differs only
 * by its position in the UUID array.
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
import com.vmware.daas.cloneprep.service.CloneDeleteSpec;
import com.vmware.daas.cloneprep.workflowengine.ActionLink;
import com.vmware.daas.cloneprep.workflowengine.ProgressRegisterableTask;
import com.vmware.daas.cloneprep.workflowengine.ServiceEndPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DeleteClonesTask extends ProgressRegisterableTask {
    private static final CPLogger log = new CPLogger(DeleteClonesTask.class);
    private IProviderConnection providerConnection;
    private final CloneDeleteSpec deleteSpec;

    public DeleteClonesTask(Request request, CloneDeleteSpec deleteSpec) throws CPException {
        super(request);
        this.deleteSpec = deleteSpec;
        // This must be resolved before build() runs, because each subtask is handed this
        // connection when it is constructed.
        this.providerConnection  = ProviderConnectionFactory.getInstance().getProviderConnection(deleteSpec.providerConnSpec);
        Assert.notNull(providerConnection, "providerConnection is null");
        List<ActionLink> actionLinks = build();
        this.addActionLinks(actionLinks);
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        // Shares are computed from getActions(), so this step depends on addActionLinks having
        // already run.
        taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
        this.setTaskState(taskDo);
    } // constructor

    private ActionLink createActionLinkForDeleteSingleCloneTask(CloneDeleteSpec deleteSpec) throws CPException
    {
        List<DeleteSingleCloneTask> subTasks = new ArrayList<>();

        String[] cloneUUIDs = deleteSpec.cloneUUIDs;

        // The array is checked before any subtask is created, so nothing is built for a null or
        // empty list.
        Assert.notNullOrEmpty(cloneUUIDs, "cloneUUIDs to be deleted must be supplied");

        // Subtasks receive an index rather than the UUID itself. For example, three UUIDs give
        // subtasks with indices 0, 1 and 2, each paired with the same shared spec.
        for (int i = 0; i < cloneUUIDs.length; i++)
        {
            DeleteSingleCloneTask subTask = new DeleteSingleCloneTask(this.getRequest(), this.providerConnection, i, this.deleteSpec);
            subTasks.add(subTask);
        }

        ServiceEndPoint srvEndPoint = new ServiceEndPoint(deleteSpec.providerConnSpec);

        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this, subTasks.toArray(new DeleteSingleCloneTask[subTasks.size()]), srvEndPoint);

        ActionLink actionLink = new ActionLink(action, null, null, null);

        return actionLink;
    }

    /**
     * Returns a one-element list, so all deletions run under that single link.
     */
    public List<ActionLink> build() throws CPException {
        List<ActionLink> actionLinks = new ArrayList<>();

        actionLinks.add(createActionLinkForDeleteSingleCloneTask(deleteSpec));

        return actionLinks;
    } // build
}
