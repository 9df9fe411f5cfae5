package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.CreateFolderOnDatastoreAction;
import com.vmware.daas.cloneprep.action.DestroyEntityAction;
import com.vmware.daas.cloneprep.action.DetachDiskAction;
import com.vmware.daas.cloneprep.action.MoveDiskAction;
import com.vmware.daas.cloneprep.action.NoOpAction;
import com.vmware.daas.cloneprep.action.RemoveFromAdDomainAction;
import com.vmware.daas.cloneprep.action.ShutdownVmAction;
import com.vmware.daas.cloneprep.action.WaitThenPowerOffCloneAction;
import com.vmware.daas.cloneprep.cache.CPDatastore;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcObjectNotFoundException;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.CloneDeleteSpec;
import com.vmware.daas.cloneprep.service.DetachDiskSpec;
import com.vmware.daas.cloneprep.service.DiskInfo;
import com.vmware.daas.cloneprep.service.GuestCustomizationSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.vim25hic.VirtualDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This class is responsible for deleting a single clone. This actually involves:
 * 1. Shutting down the VM.
 * 2. Waiting for the power off, powering off the VM if needed.
 * 3. Detaching the persistent disk, if requested.
 * 4. Delete the VM
 * 5. Remove the VM from the ad domain
 *
 */
public class DeleteSingleCloneTask extends SingleCloneTask implements ActionListGenerator {
   private static final CPLogger logger = new CPLogger(DeleteSingleCloneTask.class);
   private final IVcConnection vcConnection;
   private CPVirtualMachine cpVm;
   private String rpMoid;

   /**
    * Stays true unless the request is an out-of-band AD operation or asks to keep the AD account.
    */
   private boolean doAd = true;
   private AdConfig.AdConnectionSpec adSpec;
   private DetachDiskSpec detachDiskSpec;
   private final boolean isSysprepDomainJoin;
   private boolean detachDiskPresent = false;

   /**
    * Constructor. Looks up the VM object corresponding to the clone uuid on the given VC connection.
    */
   public DeleteSingleCloneTask(Request request, IVcConnection vcConnection,
                                String cloneUuid, CloneDeleteSpec deleteSpec) throws CPException {
      super(request, cloneUuid);
      Assert.notNull(request, "Request is null.");
      Assert.notNull(vcConnection, "vcConnection is null");
      Assert.notNull(deleteSpec, "CloneDeleteSpec is null");
      this.vcConnection = vcConnection;

      this.adSpec = deleteSpec.adConnSpec;
      // The AD spec is asserted only when the AD removal will run. Otherwise adSpec may be null.
      if (ClonePrepContext.get().isOutOfBandAdOperation()) {
         this.doAd = false;
      } else if (deleteSpec.preserveAdAccount) {
         this.doAd = false;
      } else {
         Assert.notNull(deleteSpec.adConnSpec, "AdConnectionSpec is required");
      }
      // Only the sysprep domain-join case reads the preferred AD site from the VM after power off.
      if (deleteSpec.guestCustSpec != null
            && deleteSpec.guestCustSpec.custType.equals(GuestCustomizationSpec.CloneCustomizationType.SYSPREP)
            && deleteSpec.guestCustSpec.joinType.equals(GuestCustomizationSpec.DomainJoinType.MICROSOFT_SYSPREP)) {
         this.isSysprepDomainJoin = true;
      } else {
         this.isSysprepDomainJoin = false;
      }
      // Detach steps are planned only when both the disk action spec and its detach spec are
      // present.
      if (deleteSpec.diskActionSpec != null && deleteSpec.diskActionSpec.detachDiskSpec != null) {
         this.detachDiskSpec = deleteSpec.diskActionSpec.detachDiskSpec;
         detachDiskPresent = true;
      }
      try {
         cpVm = this.vcConnection.getVirtualMachineByCloneUUID(cloneUuid);
         // retry with the clone uuid followed by a $ sign
         if (cpVm == null) {
            cpVm = this.vcConnection.getVirtualMachineByCloneUUID(cloneUuid + "$");
         }
         // rpMoid is read only for the detach, folder and move actions, which are built only when
         // a VM was found.
         if (detachDiskPresent && cpVm != null) {
            rpMoid = cpVm.getResourcePool();
         }
      } catch (CPVcObjectNotFoundException ex) {
         // A VM that cannot be found leaves cpVm null, so build emits only a no-op and the delete
         // counts as success.
         logger.info("Failed to retrieve vm moid based on clone uuid: " + cloneUuid
               + " Treat VM deletion as success.");
      }
      // Must run after cpVm, rpMoid, doAd and the detach fields are set, since build reads all of
      // them.
      addActionLinks(build(vcConnection.getVcVersion()));
      // Write lock keyed by the clone UUID.
      this.setInterTaskLock(getDeleteSingleCloneLock(cloneUuid));
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      // Shares are summed over the actions added just above.
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      setTaskState(taskDo);
   }

   /**
    * Builds the action sequence which deletes the clone.
    *
    * Each of these actions may be fenced by objects of {@link PreActionExecute} and {@link PostActionExecute}.
    * The {@link PreActionExecute} supplies the parameters the action needs at execution time.
    */
   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      version.validateVersionSupport();
      List<ActionLink> actionLinks = new ArrayList<ActionLink>();

      if (cpVm == null) {
         // Add a sample action in case there is nothing to delete
         actionLinks.add(NoOpAction.constructSimpleNoOpAction(this));
      } else {
         final String vmMoId = cpVm.getMoid();
         final String vmName = cpVm.getName();

         // Call actionlink to shutdown clone
         actionLinks.add(constructActionLinkToShutdownClone(vmMoId));

         // Call actionlink to wait for clone power off
         actionLinks.add(constructActionLinkToWaitForClonePowerOff(vmMoId, vmName));

         // Detach runs once the guest is off, while the VM still exists. A null result (no disk
         // info, or no matching disk) leaves only the shutdown, power-off, destroy and AD steps.
         if (detachDiskPresent) {
            List<ActionLink> detachLinks = detachPersistentDiskActions();
            if (detachLinks != null) {
               actionLinks.addAll(detachLinks);
            }
         }

         // Call actionlink to destroy the vm
         actionLinks.add(constructActionLinkForDestroyVm(vmMoId));

         // Call actionlink to remove ad account
         if (doAd) {
            // Read while building, because the AD removal is queued after the VM is destroyed.
            final String computerName = cpVm.getComputerHostName();
            final boolean isLinuxVm = cpVm.isLinuxVm();
            actionLinks.add(constructActionLinkForRemoveAdAccount(adSpec, computerName, isLinuxVm));
         }
      }
      return actionLinks;
   }

   /**
    *  private method which returns the Actionlink for the action {@link RemoveFromAdDomainAction}.
    */
   private ActionLink constructActionLinkForRemoveAdAccount(AdConfig.AdConnectionSpec adConnSpec,
                                                            String computerName, boolean isLinuxVm) {
      // A null AD spec fails here, when the task is built, not when the action runs.
      Assert.notNull(adConnSpec, "Ad spec is null");
      Assert.notNull(computerName, "computerName is null");
      RemoveFromAdDomainAction removeAdAcctAction = new RemoveFromAdDomainAction(this,
            adConnSpec, computerName, isLinuxVm);
      ActionLink actionLink = new ActionLink(removeAdAcctAction, null, null, null);
      return actionLink;
   }

   /**
    * Helper method which returns the Actionlink for the action {@link ShutdownVmAction}.
    */
   private ActionLink constructActionLinkToShutdownClone(final String vmMoId) throws CPException {
      ShutdownVmAction shutdownAction = new ShutdownVmAction(this, vcConnection, null, true);
      // The moid is captured at build time. The pre action hands it to the action when it
      // executes.
      ActionLink actionLink = new ActionLink(shutdownAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new ShutdownVmAction.ExecuteParam(vmMoId);
         }
      }, null, null);
      return actionLink;
   }

   /**
    * Constructs the Actionlink for the action {@link WaitThenPowerOffCloneAction}
    */
   private ActionLink constructActionLinkToWaitForClonePowerOff(final String vmMoId, final String vmName) {
      WaitThenPowerOffCloneAction waitForPowerOff = new WaitThenPowerOffCloneAction(this, vcConnection, null, true);
      PreActionExecute preAction = new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new WaitThenPowerOffCloneAction.ExecuteParam(vmMoId, vmName);
         }
      };
      // Runs after power off but before destroy, so the VM's extra config can still be read and
      // the site is set before the AD removal runs.
      PostActionExecute postAction = new PostActionExecute() {
         @Override
         public void invoke(Action inheritAction) {
            preservePreferredSiteForAdBind();
         }
      };
      ActionLink actionLink = new ActionLink(waitForPowerOff, preAction, postAction, null);
      return actionLink;
   }

   private void preservePreferredSiteForAdBind() {
      // Only the sysprep domain-join case changes the AD site.
      if (!isSysprepDomainJoin) {
         return;
      }
      // use the preferred site stored in the VM's extra config for the AD account removal
      String preferredSite = null;
      try {
         preferredSite = this.vcConnection.getSingleProperty(cpVm.getMoid(),
               MoType.VIRTUAL_MACHINE, VcConstants.ExtraConfigKey.GUESTINFO_PREFERRED_SITE.getExtraConfigValueProperty(), String.class);
         Assert.notNull(preferredSite, "Preferred Site is NULL");
         logger.debug("Setting preferred AD site for vm {} delete operation to {}", cpVm.getName(), preferredSite);
         // adSpec is the object from the delete spec. DeleteClonesTask passes that same object to
         // every sub task, so this site is seen by all of them.
         adSpec.adConnId.site = preferredSite;
      } catch (Exception e) {
         logger.debug("Failed to retrieve preferred site for clone {}.", cpVm.getName(), e);
      }
   }

   private ActionLink constructActionLinkForDestroyVm(final String vmMoId) {
      Assert.notNull(vmMoId, "Vm MoId is null");
      DestroyEntityAction deleteAction = new DestroyEntityAction(this, vcConnection, null);
      ActionLink actionLink = new ActionLink(deleteAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new DestroyEntityAction.ExecuteParam(vmMoId, MoType.VIRTUAL_MACHINE);
         }
      }, null, null);
      return actionLink;
   }

   /**
    * returns the write lock for the clone
    */
   private static LockManager.InterTaskLock getDeleteSingleCloneLock(String cloneUUID) {
      // Contention is decided by the other task's class, as listed below.
      return new LockManager.InterTaskLock(cloneUUID, LockManager.InterTaskLock.LOCK_TYPE.WRITE,
            DeleteSingleCloneTask.class) {
         @Override
         protected boolean contendsOn(LockManager.InterTaskLock otherLock) {
            // Conflicts with any create, delete, power, resync or finalize task on the same clone
            return otherLock.taskClz == CreateSingleCloneTask.class
                  || otherLock.taskClz == DeleteSingleCloneTask.class
                  || otherLock.taskClz == SingleClonePowerOpTask.class
                  || otherLock.taskClz == ResyncSingleCloneTask.class
                  || otherLock.taskClz == FinalizeSingleCloneTask.class;
         }
      };
   }

   protected List<ActionLink> detachPersistentDiskActions() throws CPException {
      // detachDiskSpec is non-null here, because build calls this only when detachDiskPresent is
      // set.
      DiskInfo.DetachableDiskInfo diskInfo = detachDiskSpec.detachableDiskInfo;
      if (diskInfo == null) {
         logger.debug("No detachable disk info found for VM {}", cpVm.getMoid());
         return null;
      }
      List<ActionLink> actionLinkList = new ArrayList<>();
      // Wrapped in a one-element array because DetachDiskAction.ExecuteParam takes an array of
      // devices.
      final VirtualDevice[] diskToDetach = new VirtualDevice[] {vcConnection.getDiskFromVm(
            cpVm.getMoid(), diskInfo.existingDiskInfo.diskName)};
      if (diskToDetach == null || diskToDetach[0] == null) {
         logger.debug("No disk in path {} to detach found for VM {}",
               diskInfo.existingDiskInfo.diskPath, cpVm.getMoid());
         return null;
      }

      // first add the actionlink to detach the disk
      actionLinkList.add(detachExistingPersistentDisks(cpVm.getMoid(), diskToDetach));

      // get the Datastore
      CPDatastore ds = vcConnection.getDatastoreByMoid(diskInfo.datastoreMoid);
      // For example, datastore "ds1" gives "[ds1] DetachedDisks", and disk "d.vmdk" is then moved
      // to "[ds1] DetachedDisks/d.vmdk".
      String detachedDiskFolderName = "[" + ds.getName() + "] DetachedDisks";

      // this is to create a folder "DetachedDisks" in current datastore in which the
      // detached disk will be moved
      actionLinkList.add(createFolderOnDatastore(detachedDiskFolderName));

      // move the detached disk into the folder
      String destinationPath = detachedDiskFolderName + "/" + diskInfo.existingDiskInfo.diskName;
      // Order matters: detach first, then create the folder, then move the disk into it.
      actionLinkList.add(moveDisk(cpVm.getMoid(), diskInfo.existingDiskInfo.diskPath, destinationPath));
      return actionLinkList;
   }

   /*
   create an action for detach disk operation
     */
   protected ActionLink detachExistingPersistentDisks(final String vmMoid, final VirtualDevice[] detachDisks) {
      // rpMoid was set in the constructor, because this path requires a found VM and a detach
      // spec.
      DetachDiskAction detachDiskAction = new DetachDiskAction(this, vcConnection, rpMoid, vmMoid);
      ActionLink actionLink = new ActionLink(detachDiskAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            // The VM is fetched again when the action runs, so the action sees the VM's state at
            // that moment, not the object cached at build time.
            CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(vmMoid);
            return new DetachDiskAction.ExecuteParam(vm, detachDisks);
         }
      }, null, null);
      return actionLink;
   }

   // create an action for create folder on datastore
   protected ActionLink createFolderOnDatastore(String folderName) throws CPException {
      if (cpVm == null) {
         return null;
      }
      String dcMoid = vcConnection.getDatacenter(cpVm.getMoid());
      CreateFolderOnDatastoreAction createFolderOnDatastoreAction = new CreateFolderOnDatastoreAction(this, vcConnection,
            rpMoid, dcMoid, folderName);
      ActionLink actionLink = new ActionLink(createFolderOnDatastoreAction, null, null, null);
      return actionLink;
   }

   // create an action to move disk action

   protected ActionLink moveDisk(final String vmMoid, String sourcePath, String destPath) {
      MoveDiskAction moveDiskAction = new MoveDiskAction(this, vcConnection, rpMoid, vmMoid, sourcePath, destPath);
      ActionLink actionLink = new ActionLink(moveDiskAction, null, null, null);
      return actionLink;
   }
}
