/*
 * Runs one power operation on a single clone as a chain of two actions: a lookup of the clone's VM
 * information, then the power action chosen by the operation type. The lookup's post-callback
 * stores its result in vmInfo, and each power action's pre-callback reads that field only when it
 * runs. The lookup link must therefore stay first in the list. The clone is picked by cloneIndex
 * into the spec's parallel arrays, and a lock keyed by that clone's UUID is attached to the task.
 */
package com.vmware.daas.cloneprep.task;

import com.vmware.daas.cloneprep.action.cpe.GetVmInfoAction;
import com.vmware.daas.cloneprep.action.cpe.PowerOffVmAction;
import com.vmware.daas.cloneprep.action.cpe.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.cpe.ResetVmAction;
import com.vmware.daas.cloneprep.action.cpe.RestartVmAction;
import com.vmware.daas.cloneprep.action.cpe.ShutdownVmAction;
import com.vmware.daas.cloneprep.action.cpe.WaitThenPowerOffVmAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.CpeUtil;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.workflowengine.ActionLink;
import com.vmware.daas.cloneprep.workflowengine.ClonePowerOperationType;
import com.vmware.daas.cloneprep.workflowengine.LockManager;
import com.vmware.daas.cloneprep.workflowengine.SingleCloneTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SingleClonePowerOpTask extends SingleCloneTask
{
   private final IProviderConnection providerConnection;

   /**
    * Shared with every action built below; each action receives cloneIndex to pick this clone's
    * entries from the spec.
    */
   final ClonePowerSpec powerSpec;
   final ClonePowerOperationType operationType;
   final int cloneIndex;
   /**
    * Null until the lookup link's post-callback runs, and that callback is the only place that
    * writes it.
    */
   private VmInfo vmInfo;


   public SingleClonePowerOpTask(Request request, IProviderConnection providerConnection,
                                int cloneIndex, ClonePowerSpec powerSpec,
                                ClonePowerOperationType powerOp) throws CPException
   {
      // cloneIndex must be a valid index into powerSpec.cloneUUIDs; an out-of-range value throws
      // here, before any field is assigned.
      super(request, powerSpec.cloneUUIDs[cloneIndex]);
      this.providerConnection = providerConnection;
      this.powerSpec = powerSpec;
      // Set before build() so that templateSpec already carries the pool container name when the
      // link builders read it; the assignment changes the caller's spec object, which is passed by
      // reference.
      this.powerSpec.templateSpec.vmContainerName = "PoolVMs";
      this.operationType = powerOp;
      this.cloneIndex = cloneIndex;

      addActionLinks(build());
      // The lock is keyed by this clone's UUID and this task's class.
      LockManager.InterTaskLock lock = LockManager.createSingleCloneCpeOperationLock(cloneUuid, this.getClass());
      setCpeInterTaskLock(lock);

      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      // The share total is derived from the actions already registered, so it must come after
      // addActionLinks.
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      setTaskState(taskDo);
   }

   private ActionLink constructActionLinkToGetVmInfo()
   {
      VmInfoSpec vmInfoSpec = CpeUtil.buildVmInfoSpec(powerSpec.templateSpec,
              powerSpec.cloneUUIDs, powerSpec.cloneNames);

      GetVmInfoAction getVmInfoAction = new GetVmInfoAction(this, providerConnection, vmInfoSpec,
              cloneIndex);

      // Post action callback to get the retrieved VM information returned
      PostActionExecute postAction = (inheritAction) -> vmInfo = getVmInfoAction.getVmInfo();

      return new ActionLink(getVmInfoAction, null, postAction, null);
   }

   private ActionLink constructActionLinkForPowerOnVm()
   {
      // The lambda reads this.vmInfo only when the action is about to run; reading it while the
      // links are built would give null, because the lookup has not executed yet.
      PreActionExecute preAction = () -> new PowerOnVmAction.ExecuteParam(this.vmInfo);
      PowerOnVmAction powerOnAction = new PowerOnVmAction(this, providerConnection, powerSpec,
              cloneIndex, true);
      return new ActionLink(powerOnAction, preAction, null, null);
   }

   private ActionLink constructActionLinkForPowerOffVm()
   {
      PreActionExecute preAction = () -> new PowerOffVmAction.ExecuteParam(this.vmInfo);
      PowerOffVmAction powerOffAction = new PowerOffVmAction(this, providerConnection, powerSpec,
              cloneIndex, true);
      return new ActionLink(powerOffAction, preAction, null, null);
   }

   private ActionLink constructActionLinkForWaitThenPowerOffVm()
   {
      // Unlike the other power links, this one has no pre-callback, so it does not depend on
      // vmInfo.
      WaitThenPowerOffVmAction waitThenPowerOffVmAction =
              new WaitThenPowerOffVmAction(this, providerConnection, powerSpec, cloneIndex);
      ActionLink actionLink = new ActionLink(waitThenPowerOffVmAction, null, null, null);

      return actionLink;
   }

   private ActionLink constructActionLinkForShutdownVm()
   {
      PreActionExecute preAction = () -> new ShutdownVmAction.ExecuteParam(this.vmInfo);
      ShutdownVmAction shutdownAction = new ShutdownVmAction(this, providerConnection, powerSpec,
              cloneIndex, true);
      return new ActionLink(shutdownAction, preAction, null, null);
   }

   private ActionLink constructActionLinkForRestartVm()
   {
      PreActionExecute preAction = () -> new RestartVmAction.ExecuteParam(this.vmInfo);
      RestartVmAction restartAction = new RestartVmAction(this, providerConnection, powerSpec,
              cloneIndex, true);
      return new ActionLink(restartAction, preAction, null, null);
   }

   private ActionLink constructActionLinkForResetVm()
   {
      PreActionExecute preAction = () -> new ResetVmAction.ExecuteParam(this.vmInfo);
      ResetVmAction resetAction = new ResetVmAction(this, providerConnection, powerSpec,
              cloneIndex, true);
      return new ActionLink(resetAction, preAction, null, null);
   }

   /**
    * Returns the lookup link followed by at most one power link; for example, REBOOT yields
    * [GetVmInfo, Restart], while any operation type not named in the switch falls to default and
    * yields only the lookup link.
    */
   private List<ActionLink> build()
   {
      List<ActionLink> actionLinks = new ArrayList<>();
      actionLinks.add(constructActionLinkToGetVmInfo());

      switch (operationType) {
         case POWERON:
            actionLinks.add(constructActionLinkForPowerOnVm());
            break;

         case POWEROFF:
            actionLinks.add(constructActionLinkForPowerOffVm());
            break;

         case SHUTDOWN:
            actionLinks.add(constructActionLinkForShutdownVm());
            break;

         case REBOOT:
            actionLinks.add(constructActionLinkForRestartVm());
            break;

         case RESET:
            actionLinks.add(constructActionLinkForResetVm());
            break;

         default:
            break;
      }

      return actionLinks;
   }
}
