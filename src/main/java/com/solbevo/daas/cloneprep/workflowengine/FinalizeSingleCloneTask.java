/*
 * Builds and runs the ordered list of actions that finalizes one Sysprep-customized clone VM,
 * identified by its clone UUID. The constructor checks its inputs and the VC version, looks up the
 * clone VM's moid and name, and works out whether user persistent disks are listed. It then calls
 * build, so every field that build and the action-link helpers read must be set before that call.
 * The sequence powers the clone off, may move its AD computer account, marks its customization
 * state, snapshots it and may power it back on. When persistent disks are listed, a detach step
 * comes first and a reattach step comes last. A write lock on the clone UUID keeps other
 * single-clone tasks from running on the same clone at the same time.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.AttachDiskAction;
import com.solbevo.daas.cloneprep.action.CreateSnapshotAction;
import com.solbevo.daas.cloneprep.action.DetachDiskAction;
import com.solbevo.daas.cloneprep.action.MoveAdComputerAccountAction;
import com.solbevo.daas.cloneprep.action.PowerOnVmAction;
import com.solbevo.daas.cloneprep.action.ShutdownVmAction;
import com.solbevo.daas.cloneprep.action.UpdateExtraConfigAction;
import com.solbevo.daas.cloneprep.action.WaitThenPowerOffCloneAction;
import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.CPVcException;
import com.solbevo.daas.cloneprep.common.CPVcSubsystemException;
import com.solbevo.daas.cloneprep.common.CPVirtualDiskException;
import com.solbevo.daas.cloneprep.common.ClonePrepContext;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.SysprepUtil;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.service.CloneFinalizeSpec;
import com.solbevo.daas.cloneprep.service.DiskInfo;
import com.solbevo.daas.cloneprep.service.ExistingDiskSpec;
import com.solbevo.daas.cloneprep.service.PersistentDiskActionSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneFinalizeSpec;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.MoType;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants;
import com.solbevo.daas.vimclient.VcVersion;
import com.solbevo.vim25hic.VirtualDevice;
import com.solbevo.vim25hic.VirtualDeviceBackingInfo;
import com.solbevo.vim25hic.VirtualDiskFlatVer2BackingInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Task manager for finalize single clone.
 */
public class FinalizeSingleCloneTask extends SingleCloneTask implements ActionListGenerator {

   private static final CPLogger logger = new CPLogger(FinalizeSingleCloneTask.class);

   private final IVcConnection vcConnection;

   private final AdConfig.AdConnectionSpec adSpec;

   /**
    * Resource pool moid handed to every VC-facing action built by this task.
    */
   private final String rpMoid;

   /**
    * When true, build appends a power-on step after the snapshot; when false the clone is left
    * powered off.
    */
   private final boolean activate;

   private final CPVirtualMachine cloneCPVM;

   private final String cloneVmMoid;

   private final String cloneVmName;

   private final boolean isSysprep;

   private final boolean isSysprepDomainJoinEnabled;

   /**
    * May be null, or may hold a null resyncDiskSpec; both helpers that read it then find no disks.
    */
   private final PersistentDiskActionSpec diskActionSpec;
   /**
    * Computed once in the constructor and read by build to decide whether to add the detach and
    * reattach links around the rest of the sequence.
    */
   private boolean isExistingPersistentDisksPresent;
   // persistent disks present on the clone VM info will be set so that it can be attached after clone finalize
   private VirtualDevice[] persistentDisks;

   /**
    * Parametrized constructor.
    *
    * @param request
    *           AD operation request.
    * @param vcConnection
    *           Registered VC connection {@link IVcConnection}.
    * @param finalizeSpec
    *           Clone finalize spec {@link CloneFinalizeSpec} containing necessary info for AD operations.
    * @param singleCloneSpec
    *           Spec for single clone finalize operation.
    * @throws CPException
    */
   public FinalizeSingleCloneTask(Request request, IVcConnection vcConnection, CloneFinalizeSpec finalizeSpec,
         final SingleCloneFinalizeSpec singleCloneSpec)
         throws CPException {
      super(request, singleCloneSpec.cloneUUID);

      Assert.notNull(request, "Request is null");
      Assert.notNull(vcConnection, "vcConnection is null");
      Assert.notNull(finalizeSpec, "CloneFinalizeSpec is null");
      Assert.notNull(singleCloneSpec, "SingleCloneFinalizeSpec is null");
      Assert.that(!StringUtils.isEmpty(singleCloneSpec.cloneUUID), "cloneUUID cannot be null or empty.");
      this.vcConnection = vcConnection;
      adSpec = finalizeSpec.adConnSpec;
      rpMoid = finalizeSpec.rpMoid;
      activate = finalizeSpec.activate;

      // The same version object is passed to build, which validates it again because build is also
      // a public entry point.
      VcVersion version = vcConnection.getVcVersion();
      version.validateVersionSupport();
      isSysprep = SysprepUtil.isSysprepCustomization(finalizeSpec.masterVmSpec);
      // Any customization type other than Sysprep makes construction fail here, so no actions are
      // ever built for it.
      Assert.that(isSysprep, "Unsupported customization type");
      isSysprepDomainJoinEnabled = SysprepUtil.isSysprepDomainJoinEnabled(finalizeSpec.guestCustSpec);

      // The clone is resolved once; its moid and name are cached in final fields that every
      // pre-execute callback reads.
      cloneCPVM = vcConnection.getVirtualMachineByCloneUUID(singleCloneSpec.cloneUUID);
      cloneVmMoid = cloneCPVM.getMoid();
      cloneVmName = cloneCPVM.getName();

      this.diskActionSpec = singleCloneSpec.diskActionSpec;
      // Must follow the diskActionSpec assignment and precede build, which reads this flag.
      this.isExistingPersistentDisksPresent = isExistingPersistentDisksPresent();
      addActionLinks(build(version));

      // Set the lock on the single clone.
      setInterTaskLock(getFinalizeSingleCloneLock(singleCloneSpec.cloneUUID));

      // set the task state.
      final TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      // Shares are summed over the actions that were just added, so this has to come after
      // addActionLinks.
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      setTaskState(taskDo);
   }

   /**
    * The WRITE lock is built with the clone UUID, so two single-clone tasks for the same clone are
    * serialized.
    */
   private static LockManager.InterTaskLock getFinalizeSingleCloneLock(String cloneUUID) {
      return new LockManager.InterTaskLock(cloneUUID, LockManager.InterTaskLock.LOCK_TYPE.WRITE,
            FinalizeSingleCloneTask.class) {
         @Override
         protected boolean contendsOn(LockManager.InterTaskLock otherLock) {
            // A finalize conflicts with another finalize and with create, delete, power-op and
            // resync tasks of the single-clone kind; locks of any other task class do not contend
            // with it.
            return otherLock.taskClz == FinalizeSingleCloneTask.class
                  || otherLock.taskClz == CreateSingleCloneTask.class
                  || otherLock.taskClz == DeleteSingleCloneTask.class
                  || otherLock.taskClz == SingleClonePowerOpTask.class
                  || otherLock.taskClz == ResyncSingleCloneTask.class;
         }
      };
   }

   /**
    * Returns true as soon as one entry is non-null, carries existingDiskInfo and has type
    * USER_DISK. For example, [null, {info set, USER_DISK}] gives true at the second entry, while
    * an entry with info but a different disk type is skipped.
    */
   private boolean isExistingPersistentDisksPresent() {
      boolean isExistingPersistentDisksPresent = false;
      if (diskActionSpec != null && diskActionSpec.resyncDiskSpec != null) {
         for (ExistingDiskSpec diskSpec : diskActionSpec.resyncDiskSpec) {
            if (diskSpec != null && diskSpec.existingDiskInfo != null
                  && DiskInfo.DiskType.USER_DISK == diskSpec.diskType) {
               isExistingPersistentDisksPresent = true;
               break;
            }
         }
      }
      return isExistingPersistentDisksPresent;
   }

   private ActionLink constructActionLinkToShutdownClone() throws CPException {

      ShutdownVmAction shutdownAction = new ShutdownVmAction(this, vcConnection, rpMoid, false /* not using manual reboot for customization */);

      // Each helper pairs an action with a PreActionExecute callback that builds the action's
      // execute parameter from the cached clone fields. The two trailing arguments are null in
      // every link of this class.
      ActionLink actionLink = new ActionLink(shutdownAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new ShutdownVmAction.ExecuteParam(cloneVmMoid);
         }
      }, null, null);

      return actionLink;
   }

   private ActionLink constructActionLinkToWaitForClonePowerOff() {

      WaitThenPowerOffCloneAction waitForPowerOff = new WaitThenPowerOffCloneAction(this, vcConnection, rpMoid,
            false /* not using manual reboot for customization */);

      ActionLink actionLink = new ActionLink(waitForPowerOff, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            // Unlike the other callbacks, this one also passes the clone's name.
            return new WaitThenPowerOffCloneAction.ExecuteParam(cloneVmMoid, cloneVmName);
         }
      }, null, null);

      return actionLink;
   }

   private ActionLink constructActionLinkForSnapshotCreation() throws CPException {

      CreateSnapshotAction createSnapshotAction = new CreateSnapshotAction(this, vcConnection, "base-snapshot",
            "base-snapshot", rpMoid);

      ActionLink actionLink = new ActionLink(createSnapshotAction, new PreActionExecute() {

         @Override
         public ActionInParam invoke() throws CPException {
            return new CreateSnapshotAction.ExecuteParam(cloneVmMoid);
         }
      }, null, null);

      return actionLink;
   }

   private ActionLink constructActionLinkForPowerOnVm() {
      PowerOnVmAction powerOnAction = new PowerOnVmAction(this, vcConnection, cloneVmName, false /* not using manual reboot for customization */,
            rpMoid);

      ActionLink actionLink = new ActionLink(powerOnAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new PowerOnVmAction.ExecuteParam(cloneVmMoid);
         }
      }, null, null);

      return actionLink;

   }

   /**
    * Never throws. It returns null when the property holds the default error value, which means
    * not set, or when the lookup fails for any reason; both cases are logged.
    */
   private String getVMExtraConfig(VcConstants.ExtraConfigKey key) {
      String value = null;
      try {
         String property = key.getExtraConfigValueProperty();
         value = vcConnection.getSingleProperty(cloneVmMoid, MoType.VIRTUAL_MACHINE, property, String.class);
         if (VcConstants.ExtraConfigKey.getDefaultErrorValue().equals(value)) {
            value = null;
            logger.warn("{} extra config property not set for {}", key.toString(), cloneVmMoid);
         }
      } catch (Exception e) {
         logger.error("Failed to get {} extra config property for vm {}: {}", key.toString(), cloneVmMoid, e.getMessage());
      }
      return value;
   }

   private ActionLink constructActionLinkToMoveComputerAccount() {
      MoveAdComputerAccountAction moveAdAcctAction = new MoveAdComputerAccountAction(this, adSpec,
            adSpec.containerPath, cloneVmName, false);

      ActionLink actionLink = new ActionLink(moveAdAcctAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            // Either value may be null when the guest info key is unset or unreadable, and it is
            // passed on as null.
            String preferredSite = getVMExtraConfig(VcConstants.ExtraConfigKey.GUESTINFO_PREFERRED_SITE);
            String preferredDC = getVMExtraConfig(VcConstants.ExtraConfigKey.GUESTINFO_PREFERRED_DC);
            return new MoveAdComputerAccountAction.ExecuteParam(preferredSite, preferredDC);
         }
      }, null, null);

      return actionLink;
   }

   private ActionLink constructActionLinkForExtraConfig(final VcConstants.ExtraConfigKey key, final String value)
         throws CPException {

      UpdateExtraConfigAction updateExtraConfigAction = new UpdateExtraConfigAction(this, vcConnection, rpMoid);

      ActionLink actionLink = new ActionLink(updateExtraConfigAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            // A new single-entry map is built on each invoke, so only the given key is written by
            // this action.
            Map<VcConstants.ExtraConfigKey, String> xconfigToAdd = new HashMap<>();
            xconfigToAdd.put(key, value);
            return new UpdateExtraConfigAction.ExecuteParam(cloneCPVM, xconfigToAdd, null);
         }
      }, null, null);

      return actionLink;
   }

   private ActionLink constructActionLinkForDetachExistingPersistentDisks(String vmMoid) {
      DetachDiskAction detachDiskAction = new DetachDiskAction(this, vcConnection, rpMoid, vmMoid);

      ActionLink actionLink = new ActionLink(detachDiskAction, new PreActionExecute() {

         @Override
         public ActionInParam invoke() throws CPException {
            // get the existing persistent disks attached to the clone
            persistentDisks = getExistingPersistentDisksForVm(vcConnection, cloneVmMoid, diskActionSpec);
            // The VM is looked up by the moid passed in, which build always sets to the clone's
            // moid.
            CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(vmMoid);
            return new DetachDiskAction.ExecuteParam(vm, persistentDisks);
         }
      }, null, null);

      return actionLink;
   }

   private ActionLink constructActionLinkForAttachExistingPersistentDisks(String vmMoid) {
      AttachDiskAction attachDiskAction = new AttachDiskAction(this, vcConnection, rpMoid, vmMoid);

      ActionLink actionLink = new ActionLink(attachDiskAction, new PreActionExecute() {

         @Override
         public ActionInParam invoke() throws CPException {
            CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(cloneVmMoid);
            // Reattaches exactly the devices the detach callback collected. If nothing matched,
            // the array is empty.
            return new AttachDiskAction.ExecuteParam(vm, persistentDisks);
         }

      }, null, null);

      return actionLink;
   }

   private static VirtualDevice[] getExistingPersistentDisksForVm(IVcConnection vcConnection, String vmMoid,
         PersistentDiskActionSpec diskActionSpec) {
      // Names come from every entry that has existingDiskInfo, whatever its disk type. This is
      // wider than the USER_DISK filter used by isExistingPersistentDisksPresent.
      Set<String> existingPersistentDisks = new HashSet<String>();
      if (diskActionSpec != null && diskActionSpec.resyncDiskSpec != null) {
         for (ExistingDiskSpec diskSpec : diskActionSpec.resyncDiskSpec) {
            if (diskSpec != null && diskSpec.existingDiskInfo != null) {
               existingPersistentDisks.add(diskSpec.existingDiskInfo.diskName);
            }
         }
      }

      // collect all disks attached to the VC VM
      List<VirtualDevice> devices = new ArrayList<VirtualDevice>();
      try {
         final VirtualDevice[] devicesArr = vcConnection.getAllDisksForVm(vmMoid);
         if (devicesArr == null || devicesArr.length == 0) {
            logger.debug("No virtual disks were found for VM {}", vmMoid);
         } else {
            for (VirtualDevice device : devicesArr) {
               VirtualDeviceBackingInfo diskBacking = device.getBacking();
               // Only flat version-2 disk backings carry a file name here. Devices with any other
               // backing are never matched.
               if (diskBacking instanceof VirtualDiskFlatVer2BackingInfo) {
                  String diskPath = ((VirtualDiskFlatVer2BackingInfo) diskBacking).getFileName();
                  // The text after the last slash is the disk name, so "[ds] vm1/user1.vmdk"
                  // becomes "user1.vmdk". A path without a slash gives lastIndexOf -1, and the
                  // whole path is kept.
                  String diskName = diskPath.substring(diskPath.lastIndexOf("/") + 1);
                  if (existingPersistentDisks.contains(diskName)) {
                     devices.add(device);
                  }
               }
            }
         }
      } catch (CPVcSubsystemException | CPVcException | CPVirtualDiskException e) {
         logger.debug("Failed to retrieve disks for VM with moid {}", vmMoid);
      }
      // The result is never null: an empty spec, no disks or a caught error all give a zero-length
      // array.
      return devices.toArray(new VirtualDevice[devices.size()]);
   }

   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      version.validateVersionSupport();
      List<ActionLink> actionLinks = new ArrayList<>();

      // When disks are listed, detach runs before the shutdown, so it works on the clone while it
      // is still in its current power state.
      if (isExistingPersistentDisksPresent) {
         // detach persistent user disks if already attached to the VM being finalized
         actionLinks.add(constructActionLinkForDetachExistingPersistentDisks(cloneVmMoid));
      }

      actionLinks.add(constructActionLinkToShutdownClone());
      actionLinks.add(constructActionLinkToWaitForClonePowerOff());

      // Move AD computer account only when domain join is enabled, and only for in-band AD operations.
      if (!ClonePrepContext.get().isOutOfBandAdOperation() && isSysprepDomainJoinEnabled && adSpec != null
            && adSpec.containerPath != null) {
         actionLinks.add(constructActionLinkToMoveComputerAccount());
      }
      // The customization state is set to postSnapshotting before the snapshot is taken.
      actionLinks.add(constructActionLinkForExtraConfig(VcConstants.ExtraConfigKey.GUESTINFO_CLONE_CUSTOMIZE_STATE,
            VcConstants.GUEST_CUSTOMIZATION_STATE.postSnapshotting.name()));
      actionLinks.add(constructActionLinkForSnapshotCreation());
      if (activate) {
         actionLinks.add(constructActionLinkForPowerOnVm());
      }

      // This uses the same flag as the detach step, so a reattach link exists only when the detach
      // link that fills persistentDisks also exists.
      if (isExistingPersistentDisksPresent) {
         // attach back the persistent user disks to the VM
         actionLinks.add(constructActionLinkForAttachExistingPersistentDisks(cloneVmMoid));
      }
      return actionLinks;
   }
}
