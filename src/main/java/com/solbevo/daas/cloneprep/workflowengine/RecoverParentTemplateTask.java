/*
 * Repairs a parent VM by running a fixed sequence of vCenter actions chosen by a
 * RemediationAction. The constructor checks its inputs and the VC version, then builds every
 * action link at once. It takes an image-link lock when one is returned and records task state
 * whose share total is counted from those actions. Every sequence starts by turning protection on
 * for the parent VM. Most links supply the parent's moid through a pre-execute callback when the
 * action runs. Two values are fixed while the task is built instead: the power-off decision and
 * the snapshot moid.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.DestroyEntityAction;
import com.solbevo.daas.cloneprep.action.PowerOffVmAction;
import com.solbevo.daas.cloneprep.action.PowerOnVmAction;
import com.solbevo.daas.cloneprep.action.ReconfigParentVmCtkAction;
import com.solbevo.daas.cloneprep.action.RelocateVmAction;
import com.solbevo.daas.cloneprep.action.RevertToSnapshotAction;
import com.solbevo.daas.cloneprep.action.ToggleProtectEntityAction;
import com.solbevo.daas.cloneprep.action.WaitForParentTemplateAction;
import com.solbevo.daas.cloneprep.action.WaitForParentTemplateAction66;
import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPVcException;
import com.solbevo.daas.cloneprep.common.CPVcSubsystemException;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.progress.ProgressUpdateable;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.TimeSpan;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.MoType;
import com.solbevo.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants;
import com.solbevo.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

   public class RecoverParentTemplateTask extends ProgressRegisterableTask
         implements ProgressUpdateable, ActionListGenerator {

      /**
       * Selects which action sequence createActionLinksForRecoverParentTemplateTask appends after
       * the protect step.
       */
      public enum RemediationAction {
         DELETE,               // Delete parent
         RELOCATE,             // Relocate the parent
         POWERON,              // Powered off: Revert to snapshot and power on
         REFREEZE              // Powered on: Power off, revert, power on
      }

      private final IVcConnection vcConnection;
      private final CPVirtualMachine parentVm;
      /**
       * Not checked for null; the switch reads it during construction.
       */
      private final RemediationAction operation;
      /**
       * Taken from the connection once; build validates the version it is given.
       */
      private final VcVersion vcVersion;


      public RecoverParentTemplateTask(
            Request request,
            IVcConnection vcConnection,
            CPVirtualMachine parentVm,
            RemediationAction operation)
            throws CPException {
         super(request);

         // requestId is inherited and read right after super(request), so the superclass
         // constructor must have set it.
         Assert.notNull( requestId, "Request Id is null");

         Assert.notNull(vcConnection, "vcConnection is null");
         this.vcConnection = vcConnection;

         Assert.notNull(parentVm, "ParentVm is null");
         this.parentVm = parentVm;
         // Must be assigned before the build call below, because build switches on it.
         this.operation = operation;

         this.vcVersion = vcConnection.getVcVersion();
         // Fails construction for an unsupported vCenter version before any action exists.
         vcVersion.validateVersionSupport();

         // The action list is fixed here; a task is never rebuilt for another operation.
         addActionLinks(build(vcVersion));

         // lock on imagelink
         LockManager.InterTaskLock recoverParentLock = LockManager.createImageLinkLockForSweeping(
                 parentVm,
                 this.getClass());
         // Without a lock, the task runs with no inter-task lock on the parent's image link.
         if (recoverParentLock != null) {
            setInterTaskLock(recoverParentLock);
         }

         // Add TaskState
         TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
         // Counted after addActionLinks so that the total covers every action added above.
         taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
         this.setTaskState(taskDo);
      }

      /**
       * The power state is read when the list is built, during construction. A parent that is
       * already off gets no power-off link, and null is returned in its place.
       */
      private ActionLink createPowerOffAction() throws CPVcSubsystemException, CPVcException {
         final String moid = parentVm.getMoid();
         // nothing to do if the parent is already powered off
         if (vcConnection.isVmPoweredOff(moid)) {
            return null;
         }
         PowerOffVmAction powerOffAction = new PowerOffVmAction(this, vcConnection, null);

         ActionLink actionLink = new ActionLink(
               powerOffAction,
               new PreActionExecute() {
                  @Override
                  public ActionInParam invoke() throws CPException {
                     // The moid is captured in a final local at build time and passed to the
                     // action on execution.
                     return new PowerOffVmAction.ExecuteParam(moid);
                  }
               },
               null,
               null);
         return actionLink;
      }

      private ActionLink createDestroyVmAction() {
         DestroyEntityAction deleteAction = new DestroyEntityAction(this, vcConnection, null);
         ActionLink actionLink = new ActionLink(
               deleteAction,
               new PreActionExecute() {
                  @Override
                  public ActionInParam invoke() throws CPException {
                     // The parent is destroyed by moid and typed as a virtual machine.
                     return new DestroyEntityAction.
                           ExecuteParam(parentVm.getMoid(), MoType.VIRTUAL_MACHINE);
                  }
               },
               null,
               null);
         return actionLink;
      }

      /**
       * The flag and wait time are captured by the callback. Example: (true, 0) enables protection
       * at once, and (false, 10) disables it with TimeSpan.fromSeconds(10).
       */
      private ActionLink createProtectParentVmAction(
            final boolean enable, final int waitTimeInSec) {

         // The set of methods to disable comes from a shared constant, the same for enabling and
         // disabling.
         String[] disabledMethods = VcConstants.PROTECT_PARENT_VM_DISABLED_METHODS;
         ToggleProtectEntityAction protectVmAction =
               new ToggleProtectEntityAction(
                     this,
                     vcConnection,
                     MoType.VIRTUAL_MACHINE,
                     enable,
                     disabledMethods,
                     null);

         ActionLink actionLink = new ActionLink(
               protectVmAction,
               new PreActionExecute() {
                  @Override
                  public ActionInParam invoke() throws CPException {
                     return new ToggleProtectEntityAction.
                           ExecuteParam(parentVm.getMoid(), TimeSpan.fromSeconds(waitTimeInSec));
                  }
               },
               null,
               null);
         return actionLink;
      }

      private ActionLink createRevertSnapshotAction() throws CPException {
         // Get the snapshot MoId
         List<SnapshotTree> ssTree = parentVm.getVmSnapshots();
         // The parent must have exactly one snapshot. None, or more than one, throws while the
         // task is being constructed.
         Assert.notNullOrEmpty(
               ssTree,
              "SnapshotTree for parent vm : " + parentVm.getMoid() + " is null or empty"
        );
        Assert.that(
              ssTree.size() == 1,
             "Multiple snapshots found for parent VM: " + parentVm.getMoid()
        );

         // The snapshot moid is fixed now, so this link needs no pre-execute callback.
         RevertToSnapshotAction revertSsAction =
               new RevertToSnapshotAction(this, vcConnection, ssTree.get(0).getMoid());
         ActionLink actionLink = new ActionLink(
               revertSsAction,
               null,
               null,
               null);
         return actionLink;
      }

      private ActionLink createRelocateVmAction() {
         RelocateVmAction relocateVmAction = new RelocateVmAction(this, vcConnection, null);
         ActionLink actionLink = new ActionLink(
               relocateVmAction,
               new PreActionExecute() {
                  @Override
                  public ActionInParam invoke() throws CPException {
                     // Moves the parent back to its origination host.
                     return new RelocateVmAction.
                           ExecuteParam(parentVm.getMoid(), parentVm.getOriginationHost());
                  }
               },
               null,
               null);
         return actionLink;
      }

      private ActionLink createPowerOnParentVmAction() {
         // The name is bound when the action is created, while the moid and the origination host
         // are read on execution; the false flag is passed through unchanged.
         PowerOnVmAction powerOnAction =
               new PowerOnVmAction(this, vcConnection, parentVm.getName(), false, null);
         ActionLink actionLink = new ActionLink(
               powerOnAction,
               new PreActionExecute() {
                  @Override
                  public ActionInParam invoke() throws CPException {
                     return new PowerOnVmAction.ExecuteParam(parentVm.getMoid(), parentVm.getOriginationHost());
                  }
               },
               null,
               null);
         return actionLink;
      }

      private ActionLink createWaitForParentAction() {
         // Built as WaitForParentTemplateAction66 but stored as the base type; its parameter uses
         // the base ExecuteParam.
         WaitForParentTemplateAction waitParentAction =
               new WaitForParentTemplateAction66(this, vcConnection, null);

         ActionLink actionLink = new ActionLink(
               waitParentAction,
               new PreActionExecute() {
                  @Override
                  public ActionInParam invoke() throws CPException {
                     return new WaitForParentTemplateAction.ExecuteParam(parentVm.getMoid());
                  }
               },
               null,
               null);
         return actionLink;
      }

      private ActionLink constructActionLinkForDisableCtk() {
         ReconfigParentVmCtkAction reconfigParentAction =
               new ReconfigParentVmCtkAction(this, vcConnection, null);

         // Reconfigures the parent VM's Ctk setting by moid, always just before the power-on step
         // in both POWERON and REFREEZE.
         ActionLink actionLink = new ActionLink(
               reconfigParentAction,
               new PreActionExecute() {
                  @Override
                  public ActionInParam invoke() throws CPException {
                     return new ReconfigParentVmCtkAction.ExecuteParam(parentVm.getMoid());
                  }
               },
               null,
               null);
         return actionLink;
      }

      // callbacks execution order is adhered to while constructing the action links
      private void createActionLinksForRecoverParentTemplateTask(
         List<ActionLink> actionLinks)
         throws CPException {
         // Every operation starts by enabling protection with no wait.
         actionLinks.add(createProtectParentVmAction(true, 0));
         switch( operation ) {
            case DELETE:
               // DELETE powers off only if needed, then destroys the VM.
               actionLinks.add(createPowerOffAction());
               actionLinks.add(createDestroyVmAction());
               break;
            case POWERON:
               // The snapshot revert is left out against a simulated connection.
               if (!vcConnection.isSimulated()) {
                  actionLinks.add(createRevertSnapshotAction());
               }
               actionLinks.add(constructActionLinkForDisableCtk());
               actionLinks.add(createPowerOnParentVmAction());
               actionLinks.add(createWaitForParentAction());
               // After the parent is up and waited on, protection is disabled with a 10-second
               // wait.
               actionLinks.add(createProtectParentVmAction(false, 10));
               break;
            case REFREEZE:
               actionLinks.add(createPowerOffAction());
               if (!vcConnection.isSimulated()) {
                  actionLinks.add(createRevertSnapshotAction());
               }
               actionLinks.add(constructActionLinkForDisableCtk());
               actionLinks.add(createPowerOnParentVmAction());
               // Unlike POWERON, REFREEZE also skips the wait step when the connection is
               // simulated.
               if (!vcConnection.isSimulated()) {
                  actionLinks.add(createWaitForParentAction());
               }
               actionLinks.add(createProtectParentVmAction(false, 10));
               break;
            case RELOCATE:
               // RELOCATE adds only the move after the protect step.
               actionLinks.add(createRelocateVmAction());
               break;
         }
      }

      @Override
      public List<ActionLink> build(VcVersion vcVersion) throws CPException {
         vcVersion.validateVersionSupport();
         List<ActionLink> actionLinks = new ArrayList<>();
         createActionLinksForRecoverParentTemplateTask(actionLinks);
         return actionLinks;
      }
   }
