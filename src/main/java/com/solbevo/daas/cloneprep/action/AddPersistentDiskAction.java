/*
 * Builds and submits one VM reconfiguration that attaches persistent disks. The constructor sorts
 * the given specs into a new-disk list and an existing-disk list. execute turns those lists into
 * VirtualDisk objects, new ones first and then existing ones. It then gets a reconfig spec from
 * the VM, records persistent-disk metadata from the same specs in the same order, adds any extra
 * config built from the VM, and passes the spec to the VC connection with the inherited completion
 * callback. The disk list built in constructDisksToAdd is shared state that
 * retrievePersistentDisksMetadata checks later, so execute must run these steps in this order.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.CPVcException;
import com.solbevo.daas.cloneprep.common.CPVcSubsystemException;
import com.solbevo.daas.cloneprep.common.CPVirtualDiskException;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.service.DiskInfo;
import com.solbevo.daas.cloneprep.service.ProvisioningDiskSpec;
import com.solbevo.daas.cloneprep.vcsubsystem.GuestInfo;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.solbevo.daas.cloneprep.workflowengine.Task;
import com.solbevo.vim25hic.OptionValue;
import com.solbevo.vim25hic.VirtualMachineConfigSpec;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Action that adds new and existing persistent disks to a VM.
 */
public class AddPersistentDiskAction extends PersistentDiskAction {

   /**
    * Input to execute: the VM to reconfigure and its guest OS type. The OS type is passed through
    * to getReconfigSpec.
    */
   public static class ExecuteParam implements ActionInParam {

      private CPVirtualMachine vm;
      private GuestInfo.GuestOsType osType;

      /**
       * The action params for AddPersistentDiskAction.
       *
       * @param vm The VM on which persistent disks will be added.
       * @param osType The OS of the VM.
       */
      public ExecuteParam(CPVirtualMachine vm, GuestInfo.GuestOsType osType) {
         // Both values are checked here, so a null fails at construction instead of later inside
         // execute.
         Assert.notNull(vm, "NULL vm passed.");
         Assert.notNull(osType, "null OS type specified.");
         this.vm = vm;
         this.osType = osType;
      }

      public CPVirtualMachine getVirtualMachine() {
         return vm;
      }

      public GuestInfo.GuestOsType getGuestOsType() {
         return osType;
      }
   }

   private static final CPLogger logger = new CPLogger(AddPersistentDiskAction.class);
   /**
    * Specs carrying NewAttacheableDiskInfo. They become VirtualDisks created in the system disk's
    * directory.
    */
   private List<ProvisioningDiskSpec> newDisksToAdd;
   /**
    * Specs carrying ExistingDiskInfo. They are attached from their given path. A spec that carries
    * both infos is in both lists.
    */
   private List<ProvisioningDiskSpec> existingDisksToAdd;
   /**
    * Managed object id of the VM. It is assigned only in execute and is null until then.
    */
   private String vmMoId;
   /**
    * Passed on to getReconfigSpec, and also raises the lowest bus number for the disks from 0 to
    * 1.
    */
   private boolean allowAddController;

   public AddPersistentDiskAction(
         Task parentTask,
         IVcConnection vcConnection,
         List<ProvisioningDiskSpec> diskSpecs,
         boolean allowAddController,
         String rpMoid) {
      super(parentTask, vcConnection, rpMoid);
      Assert.notNull(diskSpecs, "Null new disk spec passed.");
      // An empty list is rejected up front. The total check at the end covers a list made only of
      // non-attachable specs.
      Assert.that(diskSpecs.size() > 0, "Disk spec size is 0");

      this.newDisksToAdd = new ArrayList<>();
      this.existingDisksToAdd = new ArrayList<>();

      for (ProvisioningDiskSpec spec : diskSpecs) {
         Assert.notNull(spec.diskType, "Disk Type cannot be null");
         // Non-attachable specs are skipped rather than rejected, so a mixed list is accepted as
         // long as at least one disk remains.
         if (!spec.diskType.isAttachable) {
            logger.debug(
                  "A disk with no attachable info was provided to VM {} for ProvisioningDiskSpec {}",
                  vmMoId,
                  spec.toString());
            continue;
         }
         DiskInfo.AttachableDiskInfo adi = spec.attachableDiskInfo;
         Assert.notNull(
               adi,
               "Disk type: "
                     + spec.diskType.name()
                     + " is attachable but AttachableDiskInfo is missing.");
         DiskInfo.NewAttacheableDiskInfo nadi = adi.newDiskInfo;
         DiskInfo.ExistingDiskInfo eadi = adi.existingDiskInfo;
         // An attachable spec must describe a new disk, an existing disk, or both. If it describes
         // neither, that is a hard failure.
         Assert.that(
               nadi != null || eadi != null,
               "DiskType: "
                     + spec.diskType.name()
                     + " is attacheable but both "
                     + "NewAttacheableDiskInfo and ExistingAttacheableDiskInfo are null");
         if (nadi != null) {
            logger.debug(
                  "New diskType {} to be added on mount point {}",
                  spec.diskType.name(),
                  spec.attachableDiskInfo.mountPoint);
            this.newDisksToAdd.add(spec);
         }

         // This is not an else-if, so a spec with both infos is added to both lists and later
         // yields two VirtualDisks.
         if (eadi != null) {
            logger.debug(
                  "Existing diskType {} to be added on mount point {}",
                  spec.diskType.name(),
                  spec.attachableDiskInfo.mountPoint);
            this.existingDisksToAdd.add(spec);
         }
      }
      // Example: spec A (new), spec B (existing) and spec C (both) give the lists [A, C] and [B,
      // C]. That is a total of 4 and sets mSharesNum to 8.
      int totalDisksToAdd = this.newDisksToAdd.size() + this.existingDisksToAdd.size();
      Assert.that(totalDisksToAdd > 0, "DiskSpec contain no disks to be added.");

      mSharesNum = 2 * totalDisksToAdd;
      this.allowAddController = allowAddController;
   }

   /**
    * Example: a disk type named DATA gives "User persistent disk label DATA". Two disks of the
    * same type therefore get the same label.
    */
   private String createDiskLabel(String diskName) {
      return "User persistent disk label " + diskName;
   }

   /**
    * Construct the disks to add based on the specs. New disks are placed in the same
    * directory as the system disk.
    *
    * @param vm virtual machine to add the new disks to.
    * @return The list of {@link VirtualDisk} to reconfig on VM.
    * @throws CPVirtualDiskException
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   private List<VirtualDisk> constructDisksToAdd(CPVirtualMachine vm)
         throws CPVirtualDiskException, CPVcSubsystemException, CPVcException {

      Assert.notNull(vm, "VirtualMachine cannot be null");
      // This replaces the inherited virtualDisksToAdd on each call, so calling it again does not
      // append duplicates. retrievePersistentDisksMetadata compares this list's size with the spec
      // count.
      this.virtualDisksToAdd = new ArrayList<>();

      // New disks are built first and existing ones second. retrievePersistentDisksMetadata
      // concatenates the specs in the same order, so index i in both lists describes the same
      // disk.
      for (ProvisioningDiskSpec spec : this.newDisksToAdd) {
         DiskInfo.NewAttacheableDiskInfo nadi = spec.attachableDiskInfo.newDiskInfo;
         Assert.notNull(nadi, "NewAttacheableDiskInfo is null");

         VirtualDisk systemDisk = vm.getSystemDisk();
         Assert.notNull(systemDisk,
               "Failed to find system disk for VM: " + vm.getMoid() + " [" + vm.getName() + "]");

         String systemDiskPath = systemDisk.getFullDiskPath();
         // This is the directory of the system disk: "[ds1] vm1/vm1.vmdk" gives "[ds1] vm1". If
         // the path has no slash, substringBeforeLast returns it unchanged and the disk name is
         // appended after it.
         String dsPath = StringUtils.substringBeforeLast(systemDiskPath, "/");

         StringBuilder diskPath = new StringBuilder();
         // A user-given name is appended as is, with no .vmdk suffix added. Otherwise the name is
         // derived: VM "vm1", type DATA and mount point "D" give "[ds1] vm1/vm1-data-D.vmdk".
         if (!StringUtils.isEmpty(nadi.diskName)) {
            // Add user specified disk file name into disk path.
            diskPath.append(dsPath).append("/").append(nadi.diskName);
         } else {
            // Add mount point to disk file name.
            diskPath.append(dsPath).append("/")
                  .append(vm.getName())
                  .append("-")
                  .append(spec.diskType.name().toLowerCase())
                  .append("-")
                  .append(spec.attachableDiskInfo.mountPoint)
                  .append(".vmdk");
         }
         // The spec's delta disk format decides the SE sparse flag given to the disk.
         boolean useSeSparse = Util.isSeSparse(spec.deltaDiskFormat);
         // New disk: no metadata yet, size taken from the spec, and existDisk set to false.
         VirtualDisk disk = new VirtualDisk(
               null /*persistentDiskMetadata*/,
               diskPath.toString(),
               nadi.diskSize,
               useSeSparse,
               createDiskLabel(spec.diskType.name()),
               "Summary",
               false /* existDisk*/,
               spec.diskProfileId);
         this.virtualDisksToAdd.add(disk);
      }

      for (ProvisioningDiskSpec spec : this.existingDisksToAdd) {
         DiskInfo.ExistingDiskInfo eadi = spec.attachableDiskInfo.existingDiskInfo;
         Assert.notNull(eadi, "ExistingAttacheableDiskInfo is null");

         boolean useSeSparse = Util.isSeSparse(spec.deltaDiskFormat);
         // Existing disk: the spec's path is used unchanged, no size is given, and existDisk is
         // set to true.
         VirtualDisk disk = new VirtualDisk(
               null /* persistentDiskMetaData */,
               eadi.diskPath,
               null /* sizeInBytes*/,
               useSeSparse,
               createDiskLabel(spec.diskType.name()),
               "Summary",
               true /* existDisk */,
               spec.diskProfileId);
         this.virtualDisksToAdd.add(disk);
      }
      return this.virtualDisksToAdd;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      // Only ExecuteParam is accepted. Any other ActionInParam fails this assertion.
      Assert.that(actionParams instanceof ExecuteParam,
            "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
      ExecuteParam inParam = (ExecuteParam) actionParams;

      Assert.notNull(inParam.getVirtualMachine() != null, "NULL VM passed");
      CPVirtualMachine vm = inParam.getVirtualMachine();
      vmMoId = vm.getMoid();
      if (newDisksToAdd.size() > 0) {
         logger.debug("Adding {} new disks for vm {}", newDisksToAdd.size(), vmMoId);
      }
      if (existingDisksToAdd.size() > 0) {
         logger.debug("Adding {} existing disks for vm {}", existingDisksToAdd.size(), vmMoId);
      }
      // This call is outside the try block, so a CPException raised while building the disks
      // propagates to the caller instead of being reported through vcCallback.
      List<VirtualDisk> disks = constructDisksToAdd(vm);
      try {
         // Lowest bus the disks may be placed on. allowAddController is also handed to
         // getReconfigSpec.
         int minBusNumber = 0;
         if (this.allowAddController) {
            // Starts with 1 because system disk will always be in the bus 0.
            minBusNumber = 1;
         }

         // Get the VirtualMachineConfigSpec to add disks
         VirtualMachineConfigSpec reconfigSpec = vm.getReconfigSpec(
               disks.toArray(new VirtualDisk[disks.size()]),
               minBusNumber,
               inParam.osType,
               this.allowAddController);

         // Must run after constructDisksToAdd, because it compares the virtual disk list built
         // there with the specs.
         retrievePersistentDisksMetadata();

         List<OptionValue> extraConfig = buildPeristentDisksInfoInAddExtraConfig(vm);
         // A null result means there are no extra config entries, and the spec is sent without
         // them.
         if (extraConfig != null) {
            reconfigSpec.getExtraConfig().addAll(extraConfig);
         }

         // The outcome of the reconfiguration is reported through vcCallback.
         vcConnection.reconfigVm(vm.getMoid(), reconfigSpec, vcCallback);
      } catch (CPException ex) {
         // A CPException from building the spec, building the extra config, or submitting the
         // request is reported as an Error status through the same callback instead of being
         // thrown.
         logger.debug("Failed to add persistent disks: {}", ex);
         vcCallback.invoke(VcTaskStatus.Error, ex);
      }
   }

   /**
    * Retrieves persistent disks metadata.
    */
   private void retrievePersistentDisksMetadata() {
      // The specs are joined in the same new-then-existing order as in constructDisksToAdd, so
      // each spec lines up with its VirtualDisk.
      List<ProvisioningDiskSpec> diskSpecsToAdd = new ArrayList<>();
      diskSpecsToAdd.addAll(this.newDisksToAdd);
      diskSpecsToAdd.addAll(this.existingDisksToAdd);

      // Example: 2 new specs and 1 existing spec must have produced 3 virtual disks. A different
      // count means the two lists are out of step.
      Assert.that(
            this.virtualDisksToAdd.size() == diskSpecsToAdd.size(),
            "Actual virtual disks to add and specs" + " to add have different size");
      setPersistentDisksMetadata(diskSpecsToAdd);
   }

   /**
    * Gets persistent disks metadata.
    */
   @Override
   public String getPersistentDisksMetadata() {
      // Returns the inherited persistentDisksMetadata field directly.
      return this.persistentDisksMetadata;
   }
}
