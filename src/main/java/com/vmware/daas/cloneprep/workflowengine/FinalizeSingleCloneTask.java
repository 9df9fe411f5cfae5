/*
 * Finalizes one clone VM as an ordered chain of action links: the constructor checks its inputs
 * and the vCenter version, finds the clone by UUID, calls build, registers the resulting links and
 * takes a write lock keyed on the clone UUID. Each link pairs an action with a PreActionExecute
 * callback that creates the action's parameters only when that step runs, so extra-config values
 * and disk lists are read at run time, not at construction. The chain can detach the clone's
 * existing user disks, shuts it down and waits for power-off, can move its AD computer account,
 * records the customization state and takes a snapshot. It can then power the clone on and
 * reattach the disks. The persistentDisks field is filled by the detach step and read by the
 * attach step, so detach must run first.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.AttachDiskAction;
import com.vmware.daas.cloneprep.action.CreateSnapshotAction;
import com.vmware.daas.cloneprep.action.DetachDiskAction;
import com.vmware.daas.cloneprep.action.MoveAdComputerAccountAction;
import com.vmware.daas.cloneprep.action.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.ShutdownVmAction;
import com.vmware.daas.cloneprep.action.UpdateExtraConfigAction;
import com.vmware.daas.cloneprep.action.WaitThenPowerOffCloneAction;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVirtualDiskException;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.SysprepUtil;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.CloneFinalizeSpec;
import com.vmware.daas.cloneprep.service.DiskInfo;
import com.vmware.daas.cloneprep.service.ExistingDiskSpec;
import com.vmware.daas.cloneprep.service.PersistentDiskActionSpec;
import com.vmware.daas.cloneprep.service.SingleCloneFinalizeSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualDeviceBackingInfo;
import com.vmware.vim25hic.VirtualDiskFlatVer2BackingInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class FinalizeSingleCloneTask extends SingleCloneTask implements ActionListGenerator {
   private static final CPLogger logger = new CPLogger(FinalizeSingleCloneTask.class);
   private final IVcConnection vcConnection;
   private final AdConfig.AdConnectionSpec adSpec;
   private final String rpMoid;
   private final boolean activate;
   private final CPVirtualMachine cloneCPVM;
   private final String cloneVmMoid;
   private final String cloneVmName;
   private final boolean isSysprep;
   private final boolean isSysprepDomainJoinEnabled;
   private final PersistentDiskActionSpec diskActionSpec;
   /**
    * Set once in the constructor; build reads it to decide whether the detach and attach steps are
    * added.
    */
   private boolean isExistingPersistentDisksPresent;
   /**
    * Null until the detach step's callback runs; holds the exact disk set that the attach step
    * later reattaches.
    */
   private VirtualDevice[] persistentDisks;

   /**
    * contendsOn returns true only when the other lock was created for one of these five
    * single-clone task classes; locks from any other task class never contend with this one.
    */
   private static LockManager.InterTaskLock getFinalizeSingleCloneLock(String fullCloneUUID) {
      return new LockManager.InterTaskLock(fullCloneUUID, LockManager.InterTaskLock.LOCK_TYPE.WRITE,
            FinalizeSingleCloneTask.class) {
         @Override
         protected boolean contendsOn(LockManager.InterTaskLock otherLock) {
            return otherLock.taskClz == FinalizeSingleCloneTask.class
               || otherLock.taskClz == CreateSingleCloneTask.class
               || otherLock.taskClz == DeleteSingleCloneTask.class
               || otherLock.taskClz == SingleClonePowerOpTask.class
               || otherLock.taskClz == ResyncSingleCloneTask.class;
         }
      };
   }

   /**
    * Throws through Assert when an argument is null, the clone UUID is empty or the master VM is
    * not set for Sysprep customization. The clone's moid and name, the disk spec and the disk flag
    * are all assigned before build, because the action constructors and build's conditions read
    * them.
    */
   public FinalizeSingleCloneTask(Request request, IVcConnection vcConn, CloneFinalizeSpec finSpec, SingleCloneFinalizeSpec singleFinSpec) throws CPException {
      super(request, singleFinSpec.cloneUUID);
      Assert.notNull(request, "Request is null");
      Assert.notNull(vcConn, "vcConnection is null");
      Assert.notNull(finSpec, "CloneFinalizeSpec is null");
      Assert.notNull(singleFinSpec, "SingleCloneFinalizeSpec is null");
      Assert.that(!StringUtils.isEmpty(singleFinSpec.cloneUUID),
         "cloneUUID cannot be null or empty.");
      vcConnection = vcConn;
      adSpec = finSpec.adConnSpec;
      rpMoid = finSpec.rpMoid;
      activate = finSpec.activate;

      var version = vcConn.getVcVersion();
      version.validateVersionSupport();

      this.isSysprep = SysprepUtil.isSysprepCustomization(finSpec.masterVmSpec);
      // Past this check isSysprep is always true, so every finalize run here follows the Sysprep
      // path.
      Assert.that(isSysprep, "Unsupported customization type");
      this.isSysprepDomainJoinEnabled = SysprepUtil.isSysprepDomainJoinEnabled(finSpec.guestCustSpec);
      cloneCPVM = vcConn.getVirtualMachineByCloneUUID(singleFinSpec.cloneUUID);
      cloneVmMoid = cloneCPVM.getMoid();
      cloneVmName = cloneCPVM.getName();
      diskActionSpec = singleFinSpec.diskActionSpec;
      // Must run before build on the next line, which reads this flag to add or omit the detach
      // and attach steps.
      isExistingPersistentDisksPresent = isExistingPersistentDisksPresent();
      addActionLinks(build(version));
      this.setInterTaskLock(getFinalizeSingleCloneLock(singleFinSpec.cloneUUID));

      // A fresh random id is used for the task state; the total shares are summed from the actions
      // just added, so this must follow addActionLinks.
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
      this.setTaskState(taskDo);
   }

   /**
    * Returns true at the first resync spec that has existing disk info and the USER_DISK type; a
    * null spec, a null list or an empty list gives false.
    */
   private boolean isExistingPersistentDisksPresent() {
      boolean isExistingPersistentDisksPresent = false;
      // If we see any Persistent disk then we need to detach them before powering off the VM
      if (diskActionSpec != null && diskActionSpec.resyncDiskSpec != null) {
         for (ExistingDiskSpec diskSpec : diskActionSpec.resyncDiskSpec) {
            if (diskSpec != null && diskSpec.existingDiskInfo != null && (diskSpec.diskType == DiskInfo.DiskType.USER_DISK)) {
               isExistingPersistentDisksPresent = true;
               break;
            }
         }
      }
      return isExistingPersistentDisksPresent;
   }

   /**
    * The clone moid is supplied by the callback when the step executes; the boolean is passed to
    * the action as is.
    */
   private ActionLink constructActionLinkToShutdownClone() throws CPException {
      var shutdownAction = new ShutdownVmAction(this, vcConnection, rpMoid, false);
      var actionLink = new ActionLink(shutdownAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new ShutdownVmAction.ExecuteParam(cloneVmMoid);
         }
      }, null, null);
      return actionLink;
   }

   /**
    * Pairs the clone moid with its name so the action can identify the clone while it waits for
    * power-off.
    */
   private ActionLink constructActionLinkToWaitForClonePowerOff() {
      var waitForPowerOff = new WaitThenPowerOffCloneAction(this, vcConnection, rpMoid, false);
      var actionLink = new ActionLink(waitForPowerOff, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new WaitThenPowerOffCloneAction.ExecuteParam(cloneVmMoid, cloneVmName);
         }
      }, null, null);
      return actionLink;
   }

   /**
    * The same "base-snapshot" string is passed for two constructor arguments; the target VM moid
    * comes from the callback at execution time.
    */
   private ActionLink constructActionLinkForSnapshotCreation() throws CPException {
      var createSnapshotAction = new CreateSnapshotAction(this, vcConnection, "base-snapshot", "base-snapshot", rpMoid);
      var actionLink = new ActionLink(createSnapshotAction, new PreActionExecute() {

         @Override
         public ActionInParam invoke() throws CPException {
            ActionInParam nextAction = new CreateSnapshotAction.ExecuteParam(cloneVmMoid);
            return nextAction;
         }
      }, null, null);
      return actionLink;
   }

   /**
    * Only added by build when activate is set, and it runs after the snapshot step.
    */
   private ActionLink constructActionLinkForPowerOnVm() {
      var powerOnAction = new PowerOnVmAction(this, vcConnection, cloneVmName, false, rpMoid);
      var actionLink = new ActionLink(powerOnAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new PowerOnVmAction.ExecuteParam(cloneVmMoid);
         }
      }, null, null);
      return actionLink;
   }

   /**
    * Returns the extra-config value, or null when the stored value equals the default error value
    * or the read throws. Failures are only logged, so the calling step goes on with null; for
    * example, an unset preferred-site key gives null and a warning.
    */
   private String getVMExtraConfig(VcConstants.ExtraConfigKey key) {
      String value = null;
      try {
         var property = key.getExtraConfigValueProperty();
         value = vcConnection.getSingleProperty(cloneVmMoid, MoType.VIRTUAL_MACHINE,
               property, String.class);
         if (VcConstants.ExtraConfigKey.getDefaultErrorValue().equals(value)) {
            value = null;
            logger.warn("{} extra config property not set for {}", key.toString(), cloneVmMoid);
         }
      } catch (Exception e) {
         logger.error("Failed to get {} extra config property for vm {}: {}",
               key.toString(), cloneVmMoid, e.getMessage());
      }
      return value;
   }

   /**
    * Requires a non-null adSpec, since its container path is read while the action is built; build
    * checks this before calling. The preferred site and DC are read only when the step runs, after
    * the clone is powered off.
    */
   private ActionLink constructActionLinkToMoveComputerAccount() {
      var moveAdAcctAction = new MoveAdComputerAccountAction(
         this, adSpec, adSpec.containerPath, cloneVmName, false);
      var actionLink = new ActionLink(moveAdAcctAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            String preferredSite = getVMExtraConfig(VcConstants.ExtraConfigKey.GUESTINFO_PREFERRED_SITE);
            String preferredDC =  getVMExtraConfig(VcConstants.ExtraConfigKey.GUESTINFO_PREFERRED_DC);
            return new MoveAdComputerAccountAction.ExecuteParam(preferredSite, preferredDC);
         }
      }, null, null);
      return actionLink;
   }

   private ActionLink constructActionLinkForExtraConfig(VcConstants.ExtraConfigKey key, String value) throws CPException {
      var updateExtraConfigAction = new UpdateExtraConfigAction(this, vcConnection, rpMoid);
      var actionLink = new ActionLink(updateExtraConfigAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            // A new single-entry map is built on each invocation from the key and value captured
            // when the link was made.
            Map<VcConstants.ExtraConfigKey, String> xconfigToAdd = new HashMap<>();
            xconfigToAdd.put(key, value);
            return new UpdateExtraConfigAction.ExecuteParam(cloneCPVM, xconfigToAdd, null);
         }
      }, null, null);
      return actionLink;
   }

   /**
    * Resolves the disk list when the step runs and stores it in persistentDisks for the later
    * attach step. The disks are found on cloneVmMoid, while the action and VM lookup use vmMoid;
    * build passes cloneVmMoid, so both refer to the clone.
    */
   private ActionLink constructActionLinkForDetachExistingPersistentDisks(String vmMoid) {
      var detachDiskAction = new DetachDiskAction(this, vcConnection, rpMoid, vmMoid);
      var actionLink = new ActionLink(detachDiskAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            persistentDisks = getExistingPersistentDisksForVm(vcConnection, cloneVmMoid, diskActionSpec);
            CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(vmMoid);
            return new DetachDiskAction.ExecuteParam(vm, persistentDisks);
         }
      }, null, null);
      return actionLink;
   }

   /**
    * Reuses the persistentDisks array filled by the detach step, so it depends on that callback
    * having run earlier in the same chain.
    */
   private ActionLink constructActionLinkForAttachExistingPersistentDisks(String vmMoid) {
      var attachDiskAction = new AttachDiskAction(this, vcConnection, rpMoid, vmMoid);
      var actionLink = new ActionLink(attachDiskAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(cloneVmMoid);
            return new AttachDiskAction.ExecuteParam(vm, persistentDisks);
         }
      }, null, null);
      return actionLink;
   }

   /**
    * Collects the disk name of every resync spec that has existing disk info, of any disk type. It
    * then keeps the VM's disks with flat-ver2 backing whose file name matches one of those names.
    * When the disk lookup throws one of the caught exceptions, this logs at debug level and
    * returns an empty array.
    */
   private static VirtualDevice[] getExistingPersistentDisksForVm(IVcConnection vcConnection,
         String vmMoid, PersistentDiskActionSpec diskActionSpec) {
      Set<String> existingPersistentDisks = new HashSet<>();
      if (diskActionSpec != null && diskActionSpec.resyncDiskSpec != null) {
         for (ExistingDiskSpec diskSpec : diskActionSpec.resyncDiskSpec) {
            if (diskSpec != null && diskSpec.existingDiskInfo != null) {
               existingPersistentDisks.add(diskSpec.existingDiskInfo.diskName);
            }
         }
      }
      List<VirtualDevice> devices = new ArrayList<>();
      VirtualDevice[] devicesArr;
      try {
         devicesArr = vcConnection.getAllDisksForVm(vmMoid);
         // Treating a null or empty result as an empty array lets the loop run zero times and
         // yields an empty array.
         if (devicesArr == null || devicesArr.length == 0) {
            logger.debug("No virtual disks were found for VM {}", vmMoid);
            devicesArr = new VirtualDevice[0];
         }
         for (VirtualDevice device : devicesArr) {
            VirtualDeviceBackingInfo diskBacking = device.getBacking();
            if (diskBacking instanceof VirtualDiskFlatVer2BackingInfo) {
               String diskPath = ((VirtualDiskFlatVer2BackingInfo) diskBacking).getFileName();
               // Keeps the text after the last slash; "[ds1] vm/user.vmdk" gives "user.vmdk", and
               // a path with no slash is kept whole since -1 + 1 is 0.
               String diskName = diskPath.substring(diskPath.lastIndexOf("/") + 1);
               if (existingPersistentDisks.contains(diskName)) {
                  devices.add(device);
               }
            }
         }
      } catch (CPVcSubsystemException | CPVcException | CPVirtualDiskException e) {
         logger.debug("Failed to retrieve disks for VM with moid {}", vmMoid);
      }
      return devices.toArray(new VirtualDevice[devices.size()]);
   }

   /**
    * Detach comes first so disks are off before shutdown, and attach comes last, after any
    * power-on. The customization state is written as postSnapshotting before the snapshot step
    * runs.
    */
   @Override
   public List<ActionLink> build(VcVersion vcVersion) throws CPException {
      // Checked again here because build is public and can be called apart from the constructor.
      vcVersion.validateVersionSupport();
      List<ActionLink> actionLinks = new ArrayList<ActionLink>();
      if (isExistingPersistentDisksPresent) {
         actionLinks.add(constructActionLinkForDetachExistingPersistentDisks(cloneVmMoid));
      }
      actionLinks.add(constructActionLinkToShutdownClone());
      actionLinks.add(constructActionLinkToWaitForClonePowerOff());
      // for OOB AD operation, make sure we do not move the computer account, just update extra-config & create snapshot
      if (!ClonePrepContext.get().isOutOfBandAdOperation()) {
         // The AD move needs domain join enabled in the Sysprep spec and a non-null adSpec with a
         // container path.
         if (this.isSysprepDomainJoinEnabled && this.adSpec != null && this.adSpec.containerPath != null) {
            actionLinks.add(constructActionLinkToMoveComputerAccount());
         }
      }
      actionLinks.add(constructActionLinkForExtraConfig(VcConstants.ExtraConfigKey.GUESTINFO_CLONE_CUSTOMIZE_STATE,
            VcConstants.GUEST_CUSTOMIZATION_STATE.postSnapshotting.name()));
      actionLinks.add(constructActionLinkForSnapshotCreation());
      if (activate) {
         actionLinks.add(constructActionLinkForPowerOnVm());
      }
      if (isExistingPersistentDisksPresent) {
         actionLinks.add(constructActionLinkForAttachExistingPersistentDisks(cloneVmMoid));
      }
      return actionLinks;
   }
}
