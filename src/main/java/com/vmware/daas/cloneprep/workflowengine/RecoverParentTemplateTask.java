package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.DestroyEntityAction;
import com.vmware.daas.cloneprep.action.PowerOffVmAction;
import com.vmware.daas.cloneprep.action.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.ReconfigParentVmCtkAction;
import com.vmware.daas.cloneprep.action.RelocateVmAction;
import com.vmware.daas.cloneprep.action.RevertToSnapshotAction;
import com.vmware.daas.cloneprep.action.ToggleProtectEntityAction;
import com.vmware.daas.cloneprep.action.WaitForParentTemplateAction;
import com.vmware.daas.cloneprep.action.WaitForParentTemplateAction66;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This class manages remediation of parent template in recovery mode.<br/> 
 */
public class RecoverParentTemplateTask extends ProgressRegisterableTask implements ProgressUpdateable,
      ActionListGenerator {

   // Different remediation plans which can be applied.
   public enum RemediationAction {
      DELETE, // Power off and delete parent template
      RELOCATE, // Relocate parent template to its origination host
      POWERON, // Revert, power on parent template and wait for it to come up
      REFREEZE // Power off, re-freeze and power on parent template and wait for it to come up
   }

   private final IVcConnection vcConnection;

   private final CPVirtualMachine parentVm;

   private final RemediationAction operation; // Remediation plan to apply

   private final VcVersion vcVersion;

   /**
    * Constructor for the recover parent template task
    * 
    * @param request
    *           the owner request for the parent VM task
    * @param vcConnection
    *           connection to the VC
    * @param parentVm
    *           the parent VM which this task will recover
    * @param operation
    *           the action to perform on Parent template
    * @throws CPException
    *            if the input arguments are null or the actions cannot be built
    */
   public RecoverParentTemplateTask(Request request, IVcConnection vcConnection, CPVirtualMachine parentVm,
                                    RemediationAction operation)
      throws CPException {
      super(request);

      // requestId is checked after super(request) because it is populated by the superclass.
      Assert.notNull(requestId, "Request Id is null");

      Assert.notNull(vcConnection, "vcConnection is null");
      this.vcConnection = vcConnection;

      Assert.notNull(parentVm, "ParentVm is null");
      this.parentVm = parentVm;

      // operation is not null-checked. A null value makes the switch in build throw
      // NullPointerException during construction.
      this.operation = operation;

      this.vcVersion = vcConnection.getVcVersion();
      // This check runs before any action is built, and build repeats it for its own argument.
      this.vcVersion.validateVersionSupport();

      // construct the actions for this task
      this.addActionLinks(build(vcVersion));

      // The lock is attached only when one is returned. Without it, the task runs with no
      // inter-task lock.
      LockManager.InterTaskLock recoverParentLock =
         LockManager.createImageLinkLockForSweeping(parentVm, this.getClass());
      if (recoverParentLock != null) {
         this.setInterTaskLock(recoverParentLock);
      }

      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), getClass().getSimpleName());
      // Shares are counted from the actions added above, so this must stay after addActionLinks.
      taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
      this.setTaskState(taskDo);
   }

   /**
    * Creates an action link for power off parent vm.
    */
   private ActionLink createPowerOffAction()
      throws CPVcSubsystemException, CPVcException {
      final String moid = this.parentVm.getMoid();

      // If parent vm is already powered off skip adding PowerOffVmAction.
      if (vcConnection.isVmPoweredOff(moid)) {
         return null;
      }

      PowerOffVmAction powerOffAction = new PowerOffVmAction(this, vcConnection, null);
      ActionLink actionLink = new ActionLink(powerOffAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke()
            throws CPException
         {

            // The moid is captured when the link is built, unlike the other links, which read
            // parentVm in their callbacks.
            return new PowerOffVmAction.ExecuteParam(moid);
         }
      }, null, null);

      return actionLink;
   }

   /**
    * Creates an action link for destroy VM action
    */
   private ActionLink createDestroyVmAction() {
      DestroyEntityAction deleteAction = new DestroyEntityAction(this, vcConnection, null);
      ActionLink actionLink = new ActionLink(deleteAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke()
            throws CPException
         {

            return new DestroyEntityAction.ExecuteParam(parentVm.getMoid(), MoType.VIRTUAL_MACHINE);
         }
      },
         null,
         null);

      return actionLink;
   }

   /**
    * Creates an action link for protect parent vm action
    */
   private ActionLink createProtectParentVmAction(final boolean enable, final int waitTimeInSec) {
      final String[] disabledMethods = VcConstants.PROTECT_PARENT_VM_DISABLED_METHODS;

      ToggleProtectEntityAction protectVmAction = new ToggleProtectEntityAction(this,
         vcConnection,
         MoType.VIRTUAL_MACHINE,
         enable,
         disabledMethods,
         null);
      ActionLink actionLink = new ActionLink(protectVmAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke()
            throws CPException
         {

            // The wait is given in whole seconds, for example 10 gives a ten-second span and 0
            // gives none.
            return new ToggleProtectEntityAction.ExecuteParam(parentVm.getMoid(), TimeSpan.fromSeconds(waitTimeInSec));
         }
      }, null, null);

      return actionLink;
   }

   /**
    * Creates an action link for revert
    * 
    * @throws CPException
    */
   private ActionLink createRevertSnapshotAction()
      throws CPException {

      // The snapshots are read while the task is being constructed, so a missing snapshot makes
      // the constructor throw.
      List<SnapshotTree> ssTree = parentVm.getVmSnapshots();
      Assert.notNullOrEmpty(ssTree, "SnapshotTree for parent vm : " + parentVm.getMoid() + " is null or empty");

      // Exactly one snapshot is required, so the revert target is unambiguous.
      Assert.that((ssTree.size() == 1), "Multiple snapshots found for parent VM: " + parentVm.getMoid());

      RevertToSnapshotAction revertSsAction = new RevertToSnapshotAction(this, vcConnection, ssTree.get(0).getMoid());
      ActionLink actionLink = new ActionLink(revertSsAction, null, null, null);

      return actionLink;
   }

   /**
    * Creates an action link for relocate vm
    */
   private ActionLink createRelocateVmAction() {
      RelocateVmAction relocateVmAction = new RelocateVmAction(this, vcConnection, null);

      ActionLink actionLink = new ActionLink(relocateVmAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke()
            throws CPException
         {

            // The VM is moved back to its origination host, which is read when the action
            // executes.
            return new RelocateVmAction.ExecuteParam(parentVm.getMoid(), parentVm.getOriginationHost());
         }
      }, null, null);

      return actionLink;
   }

   /**
    * Creates an action link for power on parent VM.
    */
   private ActionLink createPowerOnParentVmAction() {
      PowerOnVmAction powerOnAction = new PowerOnVmAction(this, vcConnection, this.parentVm.getName(), false, null);

      ActionLink actionLink = new ActionLink(powerOnAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke()
            throws CPException
         {
            return new PowerOnVmAction.ExecuteParam(parentVm.getMoid(), parentVm.getOriginationHost());
         }
      }, null, null);

      return actionLink;
   }

   /**
    * Action link to wait for Parent template
    */
   private ActionLink createWaitForParentAction() {
      // The 66 wait action is used for every VC version; the only check is the supported-version
      // validation in build.
      WaitForParentTemplateAction waitParentAction = new WaitForParentTemplateAction66(this, vcConnection, null);
      ActionLink actionLink = new ActionLink(waitParentAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke()
            throws CPException
         {
            return new WaitForParentTemplateAction.ExecuteParam(parentVm.getMoid());
         }
      }, null, null);

      return actionLink;
   }

   /**
    * constructs action link for disable CTK
    */
   private ActionLink constructActionLinkForDisableCtk() {

      ReconfigParentVmCtkAction reconfigParentAction = new ReconfigParentVmCtkAction(this, vcConnection, null);
      ActionLink actionLink = new ActionLink(reconfigParentAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke()
            throws CPException
         {
            return new ReconfigParentVmCtkAction.ExecuteParam(parentVm.getMoid());
         }
      }, null, null);

      return actionLink;
   }

   /*
    * Builds a list of ActionLink depending on the possible remediations which need to be applied on Parent template.
    */
   private void createActionLinksForRecoverParentTemplateTask(final List<ActionLink> actionLinks)
      throws CPException {

      // Common operation for all remediations.
      // Unprotect Parent VM
      actionLinks.add(createProtectParentVmAction(true, 0));

      // Links execute in list order, so within each case the steps must stay in this sequence.
      // There is no default branch, so an unlisted value adds only the first protect link.
      switch (operation) {
         case RELOCATE:
            actionLinks.add(createRelocateVmAction());
            break;
         case DELETE:
            actionLinks.add(createPowerOffAction());
            actionLinks.add(createDestroyVmAction());
            break;
         case REFREEZE:
            // The VM is powered off before the revert and reconfiguration steps.
            actionLinks.add(createPowerOffAction());
            // Revert to Snapshot
            if (!vcConnection.isSimulated()) { 
               /* We want to avoid revert snapshot in simulation mode as it would
                * introduce latency
                */
               actionLinks.add(createRevertSnapshotAction());
            }

            // disable ctk after reverting the Parent VM
            actionLinks.add(constructActionLinkForDisableCtk());

            // Power on Parent VM
            actionLinks.add(createPowerOnParentVmAction());

            /* Wait for the parent template moid regardless of what vc version 
             * we are at.
             * We want to avoid wait time in simulation mode as it would introduce
             * latency.
             */
            if (!vcConnection.isSimulated()) {
               actionLinks.add(createWaitForParentAction());
            }

            // Protect the template which was unprotected in the beginning of this task.
            actionLinks.add(createProtectParentVmAction(false, 10));
            break;
         case POWERON:
            // Revert to Snapshot
            if (!vcConnection.isSimulated()) { 
               /* We want to avoid revert snapshot in simulation mode as it would
                * introduce latency
                */
               actionLinks.add(createRevertSnapshotAction());
            }

            // disable ctk after reverting the Parent VM
            actionLinks.add(constructActionLinkForDisableCtk());

            // Power on Parent VM
            actionLinks.add(createPowerOnParentVmAction());

            // Unlike REFREEZE, this wait is added even on a simulated connection. POWERON also
            // does not power the VM off first.
            actionLinks.add(createWaitForParentAction());

            // Protect the template which was unprotected in the beginning of this task.
            actionLinks.add(createProtectParentVmAction(false, 10));
            break;
      }

   }

   @Override
   public List<ActionLink> build(VcVersion version)
      throws CPException {
      // The version argument is used only for this check, and the actions themselves do not depend
      // on it.
      version.validateVersionSupport();

      // actions need to be performed for build step
      final List<ActionLink> actionLinks = new ArrayList<ActionLink>();
      // The list is filled in place; the protect link from the start is always its first entry.
      createActionLinksForRecoverParentTemplateTask(actionLinks);

      return actionLinks;
   }
}
