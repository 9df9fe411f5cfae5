/*
 * Applies one power operation to every clone listed in a ClonePowerSpec by fanning out into one
 * subtask per clone. The constructor resolves a provider connection from the spec and builds a
 * single ActionLink around an ExecuteMultipleTasksAction. It then records a task state whose total
 * shares are computed from that action. The connection and endpoint fields must be set before
 * build runs, because building the subtasks and the action reads them.
 */
package com.vmware.daas.cloneprep.task;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.providersubsystem.ProviderConnectionFactory;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.workflowengine.ActionLink;
import com.vmware.daas.cloneprep.workflowengine.ClonePowerOperationType;
import com.vmware.daas.cloneprep.workflowengine.ProgressRegisterableTask;
import com.vmware.daas.cloneprep.workflowengine.ServiceEndPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ClonesPowerOperationTask extends ProgressRegisterableTask {

   final IProviderConnection providerConnection;
   final ServiceEndPoint srvEndpoint;
   final ClonePowerSpec powerSpec;
   final ClonePowerOperationType powerOpType;

   public ClonesPowerOperationTask(Request request, ClonePowerSpec powerSpec,
         ClonePowerOperationType powerOpType)
         throws CPException {
      super(request);
      this.powerOpType = powerOpType;
      this.powerSpec = powerSpec;
      // The connection is resolved once here and shared by every subtask. A null result fails the
      // Assert and aborts construction.
      providerConnection = ProviderConnectionFactory.getInstance().getProviderConnection(powerSpec.providerConnSpec);
      Assert.notNull(providerConnection, "providerConnection is null");
      srvEndpoint = new ServiceEndPoint(powerSpec.providerConnSpec);
      // build has to run after providerConnection and srvEndpoint are assigned. The links are
      // added before getTotalShares so that getActions already includes them.
      addActionLinks(build());
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      this.setTaskState(taskDo);
   }

   private ActionLink createActionLinkForClonesPowerOpTasks() throws CPException {
      List<SingleClonePowerOpTask> subTasks = new ArrayList<>();
      // A null or empty cloneUUIDs array fails here, inside the constructor, so no task is
      // created.
      Assert.notNullOrEmpty(powerSpec.cloneUUIDs, "cloneUUIDs must be supplied");
      // Each subtask gets the whole spec plus its index into cloneUUIDs. For three UUIDs that
      // means three subtasks with indexes 0, 1 and 2.
      for (int i = 0; i < powerSpec.cloneUUIDs.length; i++) {
         SingleClonePowerOpTask subTask = new SingleClonePowerOpTask(getRequest(),
               providerConnection, i,
               powerSpec, powerOpType);
         subTasks.add(subTask);
      }
      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
            subTasks.toArray(new SingleClonePowerOpTask[subTasks.size()]), this.srvEndpoint);

      // The link wraps only the action, with no pre-action, post-action or fourth argument.
      ActionLink actionLink = new ActionLink(action, null, null, null);
      return actionLink;
   }

   public List<ActionLink> build() throws CPException {
      List<ActionLink> actionLinks = new ArrayList<>();
      actionLinks.add(createActionLinkForClonesPowerOpTasks());
      return actionLinks;
   }

}
