/*
 * Builds and tracks the ordered actions that create one clone VM from a provisioning spec. The
 * constructor picks one of two action sequences, depending on whether the guest customization spec
 * selects ClonePrep. The ClonePrep path first creates or resets the clone's AD computer account,
 * while the other path does no AD work and always powers the VM on. Callbacks pass data between
 * steps through fields: the AD step's password and domain controller, then the VM info read after
 * creation, end up in the provision context returned by getCloneContext. An inter-task lock keyed
 * by the clone UUID and task class is attached at construction.
 */
package com.vmware.daas.cloneprep.task;

import com.vmware.daas.cloneprep.action.AddToAdDomainAction;
import com.vmware.daas.cloneprep.action.ResetAdDomainAction;
import com.vmware.daas.cloneprep.action.cpe.CreateCloneAction;
import com.vmware.daas.cloneprep.action.cpe.GetVmInfoAction;
import com.vmware.daas.cloneprep.action.cpe.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.cpe.UpdateVtpmAction;
import com.vmware.daas.cloneprep.ad.AdOperation;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.progress.ProgressReportHandler;
import com.vmware.daas.cloneprep.common.util.CpeUtil;
import com.vmware.daas.cloneprep.common.util.InputSpecUtil;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneProgress;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
import com.vmware.daas.cloneprep.workflowengine.Action;
import com.vmware.daas.cloneprep.workflowengine.ActionLink;
import com.vmware.daas.cloneprep.workflowengine.LockManager;
import com.vmware.daas.cloneprep.workflowengine.SingleCloneTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CreateSingleCloneTask extends SingleCloneTask {
   private static final CPLogger logger = new CPLogger(CreateSingleCloneTask.class);
   private IProviderConnection providerConnection;
   private final CloneProvisioningSpec provSpec;
   private final SingleCloneCreationSpec singleCloneCreationSpec;
   private final boolean useClonePrep;
   /**
    * This field starts at QUEUED and changes only in post-action callbacks: to RUNNING after
    * creation and to CUSTOMIZING after the VM info is read.
    */
   private ProgressReportHandler.CloneStatus cloneProgressState;
   private final CloneProgress.CloneContext.ProvisionCloneContext provisionCloneCxt;
   private final boolean isLinuxOs;
   /**
    * machinePassword and preferredDcName are written by the AD step's callbacks and read later in
    * buildProvisionCloneCxt. On the SysPrep path they stay null.
    */
   private String machinePassword;
   private String preferredDcName;
   private VmInfo cloneVmData;

   public CreateSingleCloneTask(Request request,
         IProviderConnection providerConnection, CloneProvisioningSpec provSpec,
         SingleCloneCreationSpec singleCloneCreationSpec) throws CPException {

      super(request, singleCloneCreationSpec.cloneUUID);

      this.providerConnection = providerConnection;
      this.provSpec = provSpec;
      // This writes to the caller's provSpec object in place, so the template container name
      // changes for anything else holding that spec.
      this.provSpec.templateSpec.vmContainerName = "PoolVMs";
      this.singleCloneCreationSpec = singleCloneCreationSpec;
      this.cloneProgressState = ProgressReportHandler.CloneStatus.QUEUED;
      this.provisionCloneCxt = new CloneProgress.CloneContext.ProvisionCloneContext();
      // useClonePrep must be set before build() runs below, because build branches on it and so do
      // later callbacks.
      this.useClonePrep = InputSpecUtil.isClonePrepCustomization(provSpec.guestCustSpec);
      // This is fixed to false, so password generation is always asked for a non-Linux account.
      this.isLinuxOs = false;

      addActionLinks(build());

      LockManager.InterTaskLock lock = LockManager.createSingleCloneCpeOperationLock(cloneUuid, getClass());
      setCpeInterTaskLock(lock);
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      // Total shares are computed only after addActionLinks, so every action built for the chosen
      // path is counted.
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      this.setTaskState(taskDo);
   }

   private ActionLink createActionLinkForAddAdAcct() {
      // The account description embeds the clone name so that a leftover account can be matched to
      // its VM.
      String machineDescription = "Account created for Horizon Clone VM. Can be deleted if VM "
            + this.singleCloneCreationSpec.cloneName + " does not exist on the capacity provider";
      // Create action to add ad account for clone.
      PreActionExecute preAction = () -> {
         // The password is generated just before the action executes, not when the link is built.
         // It is stored so that buildProvisionCloneCxt can copy it into the AD context.
         machinePassword = AdOperation.generateComputerAccountDomainPassword(isLinuxOs);
         return new AddToAdDomainAction.ExecuteParam(machinePassword);
      };
      AddToAdDomainAction createAdAcctAction = new AddToAdDomainAction(this,
            provSpec.adConnSpec, provSpec.adConnSpec.containerPath, singleCloneCreationSpec.guestComputerName,
            machineDescription);
      PostActionExecute postAction = inheritAction -> {
         // This records the domain controller the action connected to, which is later copied into
         // adContext.preferredDcName.
         preferredDcName = createAdAcctAction.getConnectedAdController();
      };

      return new ActionLink(createAdAcctAction, preAction, postAction, null);
   }

   private ActionLink createActionLinkToResetComputerAccount() {
      // The reset path generates a fresh password in the same way, so a reused account also ends
      // up with a new password in the context.
      PreActionExecute preAction = () -> {
         machinePassword = AdOperation.generateComputerAccountDomainPassword(isLinuxOs);
         return new ResetAdDomainAction.ExecuteParam(machinePassword);
      };
      ResetAdDomainAction resetAdDomainAction = new ResetAdDomainAction(this,
            provSpec.adConnSpec, provSpec.adConnSpec.containerPath, singleCloneCreationSpec.guestComputerName);
      PostActionExecute postAction = inheritAction -> {
         preferredDcName = resetAdDomainAction.getConnectedAdController();
      };

      return new ActionLink(resetAdDomainAction, preAction, postAction, null);
   }

   private ActionLink constructActionLinkToCreateClone() {
      CreateCloneAction createCloneAction = new CreateCloneAction(this,
            providerConnection, provSpec, singleCloneCreationSpec);
      PostActionExecute postAction = inheritAction -> {
         // This post-action runs only after CreateCloneAction completes, so the status moves to
         // RUNNING once the clone exists.
         cloneProgressState = ProgressReportHandler.CloneStatus.RUNNING;
      };

      return new ActionLink(createCloneAction, null, postAction, null);
   }

   private ActionLink constructActionLinkToUpdateVtpm() {
      UpdateVtpmAction updateVtpmAction = new UpdateVtpmAction(this,
            providerConnection, provSpec.templateSpec, singleCloneCreationSpec.cloneName,
            provSpec.enableVtpm);
      return new ActionLink(updateVtpmAction, null, null, null);
   }

   private ActionLink constructActionLinkToPowerOnVm() {
      // The power spec targets only this clone, built from its UUID, its name and the template
      // spec.
      ClonePowerSpec clonePowerSpec = CpeUtil.buildClonePowerSpec(
            provSpec.templateSpec, singleCloneCreationSpec.cloneUUID, singleCloneCreationSpec.cloneName);

      PowerOnVmAction powerOnVmAction = new PowerOnVmAction(this, providerConnection, clonePowerSpec,
            0, false);
      return new ActionLink(powerOnVmAction, null, null, null);
   }

   private ActionLink createActionLinkToGetCloneInfo() {
      VmInfoSpec vmInfoSpec = CpeUtil.buildVmInfoSpec(provSpec.templateSpec,
            singleCloneCreationSpec.cloneUUID, singleCloneCreationSpec.cloneName);
      GetVmInfoAction getVmInfoAction = new GetVmInfoAction(this, providerConnection, vmInfoSpec, 0);
      PostActionExecute postAction = new PostActionExecute() {

         @Override
         public void invoke(Action inheritAction) {
            // By the time this runs, any AD step earlier in the sequence has finished, so the
            // password and domain controller fields are filled when the context is built.
            cloneVmData = getVmInfoAction.getVmInfo();
            buildProvisionCloneCxt(cloneVmData);
            // The status becomes CUSTOMIZING even when VmInfo or its network list is null and the
            // context was only partly filled.
            cloneProgressState = ProgressReportHandler.CloneStatus.CUSTOMIZING;
         }

      };
      return new ActionLink(getVmInfoAction, null, postAction, null);
   }

   private void buildProvisionCloneCxt(VmInfo vmInfo) {
      // A null VmInfo leaves the context untouched. A null network list leaves moid set but
      // networks and adContext unset.
      if (vmInfo == null) {
         logger.error("{} VmInfo is null. Failed to build provision context",
               singleCloneCreationSpec.cloneName);
         return;
      }
      provisionCloneCxt.moid = vmInfo.moid;
      if (vmInfo.networks == null) {
         logger.error("{} networks info is null. Failed to set network info in provision context",
               singleCloneCreationSpec.cloneName);
         return;
      }
      CloneProgress.CloneContext.Network[] cxtNetworks =
            new CloneProgress.CloneContext.Network[vmInfo.networks.size()];
      // Each network's moid and mac are copied by position, so a VM with two networks yields a
      // two-element array in the same order.
      for (int i = 0; i < vmInfo.networks.size(); i++) {
         cxtNetworks[i] = new CloneProgress.CloneContext.Network();
         cxtNetworks[i].nwMoid = ((VmInfo.Network) vmInfo.networks.get(i)).moid;
         cxtNetworks[i].mac = ((VmInfo.Network) vmInfo.networks.get(i)).mac;
      }
      provisionCloneCxt.networks = cxtNetworks;
      // The AD context is filled only on the ClonePrep path, because only that path runs the AD
      // step that sets the password and domain controller.
      if (useClonePrep) {
         CloneProgress.CloneContext.AdContext adContext = new CloneProgress.CloneContext.AdContext();
         adContext.preferredDcName = preferredDcName;
         adContext.machinePassword = machinePassword;
         provisionCloneCxt.adContext = adContext;
      }
   }

   public List<ActionLink> build() throws CPException {
      if (useClonePrep) {
         return buildClonePrep();
      }
      return buildSysPrep();
   }

   public List<ActionLink> buildClonePrep() {
      List<ActionLink> actionLinks = new ArrayList<>();

      logger.info("Preparing Clone VM {} for ClonePrep customization",
            singleCloneCreationSpec.cloneName);

      // reuseAdAccount chooses between resetting an existing computer account and creating a new
      // one. Either way, the AD step comes first so its password is ready for the context.
      if (provSpec.reuseAdAccount) {
         actionLinks.add(createActionLinkToResetComputerAccount());
      } else {
         actionLinks.add(createActionLinkForAddAdAcct());
      }

      // The VM info read must follow creation, and the vTPM update and power-on come after it.
      actionLinks.add(constructActionLinkToCreateClone());
      actionLinks.add(createActionLinkToGetCloneInfo());
      actionLinks.add(constructActionLinkToUpdateVtpm());

      // Power-on is added only when activate is set, whereas the SysPrep sequence always powers
      // on.
      if (provSpec.activate) {
         actionLinks.add(constructActionLinkToPowerOnVm());
      }

      return actionLinks;
   }

   public List<ActionLink> buildSysPrep() {
      List<ActionLink> actionLinks = new ArrayList<>();
      logger.info("Preparing Clone VM {} for SysPrep customization", singleCloneCreationSpec.cloneName);
      // With no AD step here, machinePassword and preferredDcName stay null and no AD context is
      // built.
      actionLinks.add(constructActionLinkToCreateClone());
      actionLinks.add(createActionLinkToGetCloneInfo());
      actionLinks.add(constructActionLinkToUpdateVtpm());
      actionLinks.add(constructActionLinkToPowerOnVm());
      return actionLinks;
   }

   @Override
   public ProgressReportHandler.CloneStatus getProgressState() {
      return this.cloneProgressState;
   }

   @Override
   public CloneProgress.CloneContext getCloneContext() {
      // A new wrapper is made on each call, but it shares the same provisionCloneCxt object, so
      // callback updates also show through contexts returned earlier.
      CloneProgress.CloneContext cloneContext = new CloneProgress.CloneContext();
      cloneContext.provisionCloneCxt = this.provisionCloneCxt;
      return cloneContext;
   }

}
