/*
 * Turns a clone activation spec into one batch power operation on VirtualCenter. The constructor
 * validates the spec, opens a connection from its connection settings, records the service
 * endpoint and checks the version. It then calls build() and registers the resulting links before
 * sizing the task state. build() wraps one SingleClonePowerOpTask per clone UUID inside a single
 * ExecuteMultipleTasksAction, so every subtask shares this task's connection, endpoint and power
 * operation. Because build() runs from the constructor, every field it reads must be assigned
 * before that call.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneActivationSpec;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Takes the set of clone uuids and the power operation provided at
 * activateSpec and provides a list of actions for this set of clone uuids.
 */
public class ClonesPowerOperationTask extends ProgressRegisterableTask
      implements ActionListGenerator {
   /**
    * Handed to each subtask, so all clones are operated on through this one connection.
    */
   private final IVcConnection vcConnection;
   private final ServiceEndPoint srvEndpoint;
   private final CloneActivationSpec activateSpec;

   private final ClonePowerOperationType powerOpType;

   /**
    * Ctor
    *
    * @param request
    *           - parent request
    * @param activateSpec
    *           - activation spec
    * @param powerOpType
    *           - powerOperation type
    * @throws CPException
    */

   public ClonesPowerOperationTask(Request request,
         CloneActivationSpec activateSpec,
         ClonePowerOperationType powerOpType) throws CPException {
      super(request);
      Assert.notNull(activateSpec,
            "Input clone uuids is null or empty");
      Assert.notNull(activateSpec.vcConnSpec,
            "VcConnectionSpec cannot be null");
      // An empty UUID array is rejected here, so build() never creates an action with no subtasks.
      Assert.notNullOrEmpty(activateSpec.cloneUUIDs,
            "Clone UUIDs must be supplied");
      Assert.notNull(activateSpec.vcConnSpec.vcConnId,
            "VcConnectionSpec has null connection Id");

      // Stored before build() is called, because each subtask reads this field rather than the
      // argument passed through build().
      this.powerOpType = powerOpType;
      VcConfig.VcConnectionSpec vcSpec = activateSpec.vcConnSpec;
      this.activateSpec = activateSpec;
      // Boolean.TRUE.equals makes a null parentsDisabled count as false instead of failing on
      // unboxing.
      VimClientConfig vcConfig = new VimClientConfig(
            vcSpec.vcConnId.urlEndPoint,
            vcSpec.vcConnId.userName,
            vcSpec.password,
            true,
            vcSpec.sslCertThumbprint,
            vcSpec.sslCertThumbprintAlgo,
            vcSpec.computePolicies,
            vcSpec.featureSet,
            Boolean.TRUE.equals(vcSpec.parentsDisabled));
      this.vcConnection = VcConnectionFactory.getInstance()
            .getVcConnection(vcConfig);
      Assert.notNull(this.vcConnection, "vcConnection is null");
      this.srvEndpoint = new ServiceEndPoint(
            ServiceEndPoint.ServiceEndPointType.VirtualCenter,
            activateSpec.vcConnSpec.vcConnId.urlEndPoint);
      // The version is checked here and again inside build(), and an unsupported version stops
      // construction before any action is built.
      VcVersion version = vcConnection.getVcVersion();
      version.validateVersionSupport();
      List<ActionLink> actionLinks = build(version);
      addActionLinks(actionLinks);

      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(),
            getClass().getSimpleName());
      // Runs after addActionLinks so that the share total is taken from the action just
      // registered.
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      setTaskState(taskDo);
   }

   /**
    * Creates {@link SingleClonePowerOpTask} for each clone.
    *
    * @param activateSpec
    *           - spec holding the clone uuids
    * @param powerOpType
    *           - powerOperation type
    * @return actionLink to create {@link SingleClonePowerOpTask} for each clone
    * @throws CPException
    */
   private ActionLink createActionLinkForClonesPowerOpTasks(
         CloneActivationSpec activateSpec, ClonePowerOperationType powerOpType)
         throws CPException {
      List<SingleClonePowerOpTask> subTasks = new ArrayList<>();
      String[] cloneUuids = activateSpec.cloneUUIDs;
      Assert.notNullOrEmpty(cloneUuids,
            "cloneUUIDs to be activated must be supplied");
      // Duplicates are not filtered: the UUIDs a, b, a produce three subtasks, two of them for a.
      for (String cloneUuid : cloneUuids) {
         SingleClonePowerOpTask subTask = new SingleClonePowerOpTask(
               getRequest(), vcConnection, cloneUuid, this.powerOpType);
         subTasks.add(subTask);
      }

      // All subtasks go into one action, so build() returns a single link however many clones
      // there are.
      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
            subTasks.toArray(new SingleClonePowerOpTask[subTasks.size()]),
            srvEndpoint);

      ActionLink actionLink = new ActionLink(action, null, null, null);
      return actionLink;
   }

   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      version.validateVersionSupport();
      List<ActionLink> actionLinks = new ArrayList<>();
      actionLinks.add(
            createActionLinkForClonesPowerOpTasks(activateSpec, powerOpType));
      return actionLinks;
   }
}
