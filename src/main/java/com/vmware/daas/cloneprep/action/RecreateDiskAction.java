/*
 * Re-attaches an existing disk to a VM under a new disk path by reconfiguring the VM through
 * vCenter. The constructor checks that the spec carries existing-disk info and keeps it. execute
 * builds one VirtualDisk backed by the new path and asks the VM for a reconfigure spec that places
 * it. It then records a metadata string for the disk and submits the reconfigure with vcCallback.
 * constructDiskToAdd fills virtualDisksToAdd and retrievePersistentDisksMetadata reads it, so that
 * order is required. getPersistentDisksMetadata returns the result once execute has run.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVirtualDiskException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.service.DiskInfo;
import com.vmware.daas.cloneprep.service.ProvisioningDiskSpec;
import com.vmware.daas.cloneprep.vcsubsystem.GuestInfo;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.VirtualMachineConfigSpec;

import java.util.ArrayList;
import java.util.List;

/***
 * This action adds an existing disk at a new disk path to a VM.
 */
public class RecreateDiskAction extends VcAction {

   /**
    * Carries the VM, the new disk path and the guest OS type into execute; the constructor rejects
    * null for each of the three.
    */
   public static class ExecuteParam implements ActionInParam {

      private CPVirtualMachine vm;
      private String newDiskPath;
      private GuestInfo.GuestOsType osType;

      public ExecuteParam(CPVirtualMachine vm, String newDiskPath,
            GuestInfo.GuestOsType osType) {
         Assert.notNull(vm, "NULL vm passed.");
         Assert.notNull(newDiskPath, "NULL new disk path specified");
         Assert.notNull(osType, "null OS type specified.");
         this.vm = vm;
         this.newDiskPath = newDiskPath;
         this.osType = osType;
      }

      public CPVirtualMachine getVirtualMachine() {
         return vm;
      }

      public String getNewDiskPath() {
         return newDiskPath;
      }

      public GuestInfo.GuestOsType getGuestOsType() {
         return osType;
      }
   }

   private static final CPLogger logger = new CPLogger(
         AddPersistentDiskAction.class);

   /**
    * Spec of the single disk being recreated; it is assigned only when the spec carries
    * existing-disk info, and both constructDiskToAdd and retrievePersistentDisksMetadata
    * dereference it.
    */
   private ProvisioningDiskSpec diskToRecreate;

   /**
    * Assigned from the VM in execute, so it is still null while the constructor runs.
    */
   private String vmMoId;

   /**
    * When true, execute raises the minimum bus number to 1 and lets getReconfigSpec add a
    * controller.
    */
   private boolean allowAddController = false;

   /**
    * Rebuilt by every constructDiskToAdd call; retrievePersistentDisksMetadata reads it, so it is
    * null until the first disk is built.
    */
   private List<VirtualDisk> virtualDisksToAdd;

   /**
    * Null until execute reaches the metadata step; holds one bracketed entry per disk.
    */
   private String persistentDisksMetadata;

   public RecreateDiskAction(Task parentTask, IVcConnection vcConnection,
         ProvisioningDiskSpec diskSpec, boolean allowAddController,
         String rpMoid) {
      super(parentTask, vcConnection, rpMoid);
      Assert.notNull(diskSpec, "Null new disk spec passed.");
      Assert.notNull(diskSpec.diskType, "Disk Type cannot be null");

      // A non-attachable disk type is only logged; the asserts below still require attachable and
      // existing-disk info.
      if (!diskSpec.diskType.isAttachable) {
         logger.debug(
               "A disk with no attachable info was provided to VM {} for ProvisioningDiskSpec {}",
               vmMoId, diskSpec.toString());
      }
      DiskInfo.AttachableDiskInfo adi = diskSpec.attachableDiskInfo;

      Assert.notNull(adi, "Disk type: " + diskSpec.diskType.name()
            + " is attachable but AttachableDiskInfo is missing.");

      DiskInfo.ExistingDiskInfo eadi = adi.existingDiskInfo;

      Assert.that(eadi != null,
            "DiskType: " + diskSpec.diskType.name()
                  + " is attacheable but ExistingAttacheableDiskInfo is null");

      if (eadi != null) {
         logger.debug("Existing diskType {} to be added on mount point {}",
               diskSpec.diskType.name(),
               diskSpec.attachableDiskInfo.mountPoint);
         diskToRecreate = diskSpec;
      }
      this.mSharesNum = 2;
      this.allowAddController = allowAddController;
   }

   private String createDiskLabel(String diskName) {
      // For a disk type named X this gives "User persistent disk label X".
      return "User persistent disk label " + diskName;
   }

   /**
    * Constructs the virtual disk to add for the disk to recreate, backed by
    * the given new disk path.
    */
   private List<VirtualDisk> constructDiskToAdd(CPVirtualMachine vm,
         String newDiskPath)
         throws CPVirtualDiskException, CPVcSubsystemException, CPVcException {

      Assert.notNull(vm, "VirtualMachine cannot be null");
      // A fresh list on each call, so the returned list holds only the disk built below.
      this.virtualDisksToAdd = new ArrayList<VirtualDisk>();
      DiskInfo.ExistingDiskInfo eadi = diskToRecreate.attachableDiskInfo.existingDiskInfo;
      Assert.notNull(eadi, "ExistingAttacheableDiskInfo is null");

      // The spec's delta disk format decides whether the new disk uses the SE sparse format.
      boolean useSeSparse = Util
            .isSeSparse(diskToRecreate.deltaDiskFormat);
      // The disk points at newDiskPath, is labelled from the disk type name, and keeps the spec's
      // disk profile id.
      VirtualDisk disk = new VirtualDisk(null, newDiskPath, null, useSeSparse,
            createDiskLabel(diskToRecreate.diskType.name()),
            "Summary", true, diskToRecreate.diskProfileId);
      virtualDisksToAdd.add(disk);
      return virtualDisksToAdd;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
            "ActionInParam is of the wrong type: "
                  + actionParams.getClass().getName());
      ExecuteParam inParam = (ExecuteParam) actionParams;
      Assert.notNull(inParam.getVirtualMachine() != null, "NULL VM passed");
      Assert.notNull(inParam.getNewDiskPath() != null,
            "NULL value for new disk path");
      CPVirtualMachine vm = inParam.getVirtualMachine();
      String newDiskPath = inParam.getNewDiskPath();
      // Kept on the instance so that log lines can name the VM.
      this.vmMoId = vm.getMoid();
      logger.debug("Adding existing disks for vm {}", vmMoId);
      // This call sits outside the try below, so its exceptions leave execute directly instead of
      // going through vcCallback.
      List<VirtualDisk> disks = constructDiskToAdd(vm, newDiskPath);

      try {
         // Bus 0 is allowed unless a controller may be added, in which case data disks start at
         // bus 1.
         int minBusNumber = 0;
         if (this.allowAddController) {
            // leave the first controller out; data disks start at bus 1
            minBusNumber = 1;
         }
         VirtualMachineConfigSpec reconfigSpec = vm.getReconfigSpec(
               disks.toArray(new VirtualDisk[disks.size()]), minBusNumber,
               inParam.osType, this.allowAddController);
         // Runs after getReconfigSpec and before the reconfigure is submitted, so the metadata
         // reads each disk's bus and unit numbers as they stand once the spec is built.
         retrievePersistentDisksMetadata();
         this.vcConnection.reconfigVm(vm.getMoid(), reconfigSpec, vcCallback);
      } catch (CPException ex) {
         // Failures while building the spec or submitting the reconfigure are reported as Error
         // through the callback, not thrown.
         logger.debug("Failed to add persistent disks: {}", ex);
         vcCallback.invoke(VcTaskStatus.Error, ex);
      }
   }

   /**
    * Method to retrieve the metadata of the VirtualDisk Info and Disk Spec
    */
   private void retrievePersistentDisksMetadata() {
      // The only spec is diskToRecreate, which pairs with the single disk from constructDiskToAdd,
      // so the size check holds when that ran first.
      List<ProvisioningDiskSpec> diskSpecsToAdd = new ArrayList<>();
      diskSpecsToAdd.add(diskToRecreate);
      Assert.that(
            this.virtualDisksToAdd.size() == diskSpecsToAdd.size(),
            "Actual virtual disks to add and specs to add have different size");
      StringBuilder metadata = new StringBuilder();

      for (int i = 0; i < this.virtualDisksToAdd.size(); i++) {

         VirtualDisk disk = this.virtualDisksToAdd.get(i);
         ProvisioningDiskSpec spec = diskSpecsToAdd.get(i);

         // For mount point M, bus 1 and unit 0 this appends "[mountPoint=M;usage=" plus the
         // Primary usage value, then ";loc=1:0;]".
         metadata.append("[mountPoint=")
               .append(spec.attachableDiskInfo.mountPoint).append(";usage=")
               .append(DiskInfo.DiskUsage.Primary.getValue()).append(";loc=")
               .append(disk.getBusNumber()).append(":")
               .append(disk.getUnitNumber()).append(";]");
         // The comma goes only between entries, so a single disk yields one bracketed entry with
         // no comma.
         if (i < this.virtualDisksToAdd.size() - 1) {
            metadata.append(",");
         }
      }
      this.persistentDisksMetadata = metadata.toString();
   }

   /**
    * Null if execute has not reached the metadata step.
    */
   public String getPersistentDisksMetadata() {
      return this.persistentDisksMetadata;
   }
}
