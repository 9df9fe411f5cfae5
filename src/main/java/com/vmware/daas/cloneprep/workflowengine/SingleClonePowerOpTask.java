/*
 * Runs one power operation on one clone. The constructor resolves the clone UUID to a VM through
 * the connection and adds one action link for the requested operation. It then sets a write
 * inter-task lock on the clone UUID and totals the progress shares. Each link's pre-execute
 * callback returns the VM moid captured at construction, plus the VM name for reboot, as the
 * action's execute parameter. An operation outside the four handled cases adds no link, but the
 * lock and task state are still set.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.PowerOffVmAction;
import com.vmware.daas.cloneprep.action.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.RebootVmAction;
import com.vmware.daas.cloneprep.action.ShutdownVmAction;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPEntityNotFoundException;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;

import java.util.UUID;

public class SingleClonePowerOpTask extends SingleCloneTask  {
   private final IVcConnection vcConnection;

   public SingleClonePowerOpTask(Request request, IVcConnection vcConnection, String cloneUUID, ClonePowerOperationType powerOp)
           throws CPException {
      super(request, cloneUUID);
      Assert.notNull(request, "Request is null.");
      Assert.notNull(vcConnection, "vcConnection is null");
      this.vcConnection = vcConnection;
      // The lookup uses the inherited cloneUuid field, not the cloneUUID constructor parameter.
      CPVirtualMachine cpVm = this.vcConnection.getVirtualMachineByCloneUUID(cloneUuid);
      // An unknown clone UUID fails construction with CPEntityNotFoundException before any link or
      // lock is set.
      if (cpVm == null) {
         throw new CPEntityNotFoundException("Failed to retrieve vm moid based on clone uuid: "
               + cloneUuid);
      }
      String vmMoId = cpVm.getMoid();
      String vmName = cpVm.getName();


      // At most one link is added, so the task has a single action for POWERON, POWEROFF, SHUTDOWN
      // or REBOOT, and none for any other value.
      switch (powerOp) {
         case POWERON:
            addActionLink(constructActionLinkForPowerOnVm(vmMoId));
            break;
         case POWEROFF:
            addActionLink(constructActionLinkForPowerOffVm(vmMoId));
            break;
         case SHUTDOWN:
            addActionLink(constructActionLinkForShutdownVm(vmMoId));
            break;
         case REBOOT:
            addActionLink(constructActionLinkForRebootVm(vmMoId, vmName));
            break;
         default:
            break;
      }
      // The lock is set after the switch, whichever operation was chosen.
      setInterTaskLock(getPowerOpSingleCloneLock(cloneUuid));
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      setTaskState(taskDo);
   }

   /**
    * The action is created with no moid, and the target VM reaches it only through the callback's
    * ExecuteParam, which captures vmMoId.
    */
   private ActionLink constructActionLinkForPowerOnVm(String vmMoId) {
      Assert.notNull(vmMoId, "Vm MoId is null");

      final PowerOnVmAction powerOnAction = new PowerOnVmAction(this, vcConnection, null);

      final ActionLink actionLink = new ActionLink(
              powerOnAction,
              new PreActionExecute() {
                 @Override
                 public ActionInParam invoke() throws CPException {
                    return new PowerOnVmAction.ExecuteParam(vmMoId);
                 }
              },
              null,
              null);
      return actionLink;
   }

   /**
    * Same pattern as power-on: the moid captured at construction is passed to PowerOffVmAction at
    * execution.
    */
   private ActionLink constructActionLinkForPowerOffVm(String vmMoId) {
      Assert.notNull(vmMoId, "Vm MoId is null");

      final PowerOffVmAction powerOffAction = new PowerOffVmAction(this, vcConnection, null);

      final ActionLink actionLink = new ActionLink(
              powerOffAction,
              new PreActionExecute() {
                 @Override
                 public ActionInParam invoke() throws CPException {
                    return new PowerOffVmAction.ExecuteParam(vmMoId);
                 }
              },
              null,
              null);
      return actionLink;
   }

   /**
    * Same pattern again, with ShutdownVmAction as the target action.
    */
   private ActionLink constructActionLinkForShutdownVm(String vmMoId) {
      Assert.notNull(vmMoId, "Vm MoId is null");

      final ShutdownVmAction shutdownAction = new ShutdownVmAction(this, vcConnection, null);

      final ActionLink actionLink = new ActionLink(
            shutdownAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new ShutdownVmAction.ExecuteParam(vmMoId);
               }
            },
            null,
            null);

      return actionLink;
   }

   /**
    * Reboot is the only operation whose parameter carries the VM name as well as the moid.
    */
   private ActionLink constructActionLinkForRebootVm(String vmMoId, String vmName) {
      Assert.notNull(vmMoId, "Vm MoId is null");

      final RebootVmAction rebootAction = new RebootVmAction(this, vcConnection, null);

      final ActionLink actionLink = new ActionLink(
              rebootAction,
              new PreActionExecute() {
                 @Override
                 public ActionInParam invoke() throws CPException {
                    return new RebootVmAction.ExecuteParam(vmMoId, vmName);
                 }
              },
              null,
              null);
      return actionLink;
   }

   /**
    * Creates Operation-specific inter-task lock for this task.
    */
   private static LockManager.InterTaskLock getPowerOpSingleCloneLock(String cloneUUID) {
      // A write lock keyed on the clone UUID. contendsOn returns true exactly when the other lock
      // was created for one of these five classes, compared by class identity, so a subclass of
      // any of them does not match.
      return new LockManager.InterTaskLock(cloneUUID, LockManager.InterTaskLock.LOCK_TYPE.WRITE, SingleClonePowerOpTask.class) {
         @Override
         protected boolean contendsOn(LockManager.InterTaskLock otherLock) {
            return otherLock.taskClz == CreateSingleCloneTask.class ||
                    otherLock.taskClz == DeleteSingleCloneTask.class ||
                    otherLock.taskClz == SingleClonePowerOpTask.class ||
                    otherLock.taskClz == ResyncSingleCloneTask.class ||
                    otherLock.taskClz == FinalizeSingleCloneTask.class;
         }
      };
   }
}
