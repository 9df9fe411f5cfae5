/*
 * Provisions a batch of clones by making one CreateSingleCloneTask per single-clone spec and
 * running them all through one ExecuteMultipleTasksAction, which is this task's only action. The
 * constructor resolves the provider connection, builds that action, takes a lock keyed on the
 * master VM UUID and sets the task state, with total shares counted from the added action.
 */
package com.vmware.daas.cloneprep.task;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.providersubsystem.ProviderConnectionFactory;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
import com.vmware.daas.cloneprep.workflowengine.ActionLink;
import com.vmware.daas.cloneprep.workflowengine.LockManager;
import com.vmware.daas.cloneprep.workflowengine.ProgressRegisterableTask;
import com.vmware.daas.cloneprep.workflowengine.ServiceEndPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ProvisionClonesTask extends ProgressRegisterableTask {

    private IProviderConnection providerConnection;
    private final CloneProvisioningSpec provSpec;

    public ProvisionClonesTask(Request request, CloneProvisioningSpec provSpec) throws CPException {
        super(request);
        this.provSpec = provSpec;

        this.providerConnection = ProviderConnectionFactory.getInstance()
                .getProviderConnection(provSpec.providerConnSpec);
        Assert.notNull(providerConnection, "providerConnection is null");

        // build() needs providerConnection for the subtasks, so it must run after the connection
        // is assigned.
        addActionLinks(build());

        // The lock is keyed by the master VM's UUID plus this class.
        LockManager.InterTaskLock lock = LockManager.createInternalTemplateCpeOperationLock(provSpec.masterVmSpec.vmUUID, this.getClass());
        this.setCpeInterTaskLock(lock);

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        // Shares are counted after addActionLinks, so they include the multi-task action.
        taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
        this.setTaskState(taskDo);
    }

    /**
     * Perform one create clone operation per subtask
     */
    private ActionLink createActionLinkForCreateSingleCloneTasks() throws CPException {
        SingleCloneCreationSpec[] cloneSpecs = provSpec.singleCloneSpecs;
        List<CreateSingleCloneTask> subTasks = new ArrayList<CreateSingleCloneTask>();

        // Each subtask shares this task's request, connection and provisioning spec; an empty spec
        // array yields zero subtasks but still one action.
        for (SingleCloneCreationSpec cloneSpec : cloneSpecs) {
            CreateSingleCloneTask subTask = new CreateSingleCloneTask(getRequest(),
                    providerConnection, provSpec, cloneSpec);
            subTasks.add(subTask);
        }

        // The endpoint is built from the same connection spec the provider connection came from.
        ServiceEndPoint srvEndpoint = new ServiceEndPoint(provSpec.providerConnSpec);
        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this, subTasks.toArray(new CreateSingleCloneTask[subTasks.size()]), srvEndpoint);
        ActionLink actionLink = new ActionLink(action, null, null, null );
        return actionLink;
    }

    public List<ActionLink> build() throws CPException {
        List<ActionLink> actionLinks = new ArrayList<ActionLink>();

        actionLinks.add(createActionLinkForCreateSingleCloneTasks());
        
        return actionLinks;
    }
}
