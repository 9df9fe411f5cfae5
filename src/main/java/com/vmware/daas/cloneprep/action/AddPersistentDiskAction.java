/*
 * Builds and submits a vCenter reconfigure that attaches persistent disks to a VM. The constructor
 * sorts the attachable disk specs into a list of disks to create and a list of existing disks to
 * attach. execute then turns those lists into VirtualDisk objects, new ones first and existing
 * ones after. It asks the VM for a reconfig spec, builds a metadata string, and submits the
 * reconfigure with the inherited vcCallback. The metadata pairs each VirtualDisk with its spec by
 * index, so it depends on constructDisksToAdd keeping the order newDisksToAdd followed by
 * existingDisksToAdd. getPersistentDisksMetadata returns null until execute has got that far.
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

import org.apache.commons.lang3.StringUtils;

public class AddPersistentDiskAction extends VcAction {
   private static final CPLogger logger = new CPLogger(AddPersistentDiskAction.class);

   /**
    * Specs whose attachable info carries new-disk details; each becomes a disk created beside the
    * system disk.
    */
   private List<ProvisioningDiskSpec> newDisksToAdd = new ArrayList<ProvisioningDiskSpec>();
   /**
    * Specs whose attachable info points at an existing disk path; each is attached without a size.
    */
   private List<ProvisioningDiskSpec> existingDisksToAdd = new ArrayList<ProvisioningDiskSpec>();

   private String vmMoId;
   private boolean allowAddController;
   /**
    * Rebuilt on every call to constructDisksToAdd and read by retrievePersistentDisksMetadata,
    * which indexes it against the two spec lists.
    */
   private List<VirtualDisk> virtualDisksToAdd;
   /**
    * Comma-separated bracketed entries, one per disk, set during execute.
    */
   private String persistentDisksMetadata;

   public static class ExecuteParam implements ActionInParam {
      private CPVirtualMachine vm;
      private GuestInfo.GuestOsType osType;

      public ExecuteParam(CPVirtualMachine vm, GuestInfo.GuestOsType osType) {
         Assert.notNull(vm, "NULL vm passed.");
         Assert.notNull(osType, "null OS type specified.");

         this.vm = vm;
         this.osType = osType;
      }

      public CPVirtualMachine getVirtualMachine() {
         return vm;
      }

      public GuestInfo.GuestOsType getGuestOsType() {
         return this.osType;
      }
   }

   public AddPersistentDiskAction(Task parentTask, IVcConnection vcConnection,
                                  List<ProvisioningDiskSpec> diskSpecs, boolean allowAddController, String rpMoid) {
      super(parentTask, vcConnection, rpMoid);

      Assert.notNull(diskSpecs, "Null new disk spec passed.");
      Assert.that(diskSpecs.size() > 0, "Disk spec size is 0");

      // Specs whose type is not attachable are skipped, not rejected. A spec holding both new and
      // existing info is put in both lists and so yields two disks.
      for (ProvisioningDiskSpec spec : diskSpecs) {
         Assert.notNull(spec.diskType, "Disk Type cannot be null");
         if (!spec.diskType.isAttachable) {
            logger.debug("A disk with no attachable info was provided to VM {} for ProvisioningDiskSpec {}",
                    new Object[]{vmMoId, spec.toString()});
            continue;
         }

         DiskInfo.AttachableDiskInfo adi = spec.attachableDiskInfo;

         Assert.notNull(adi, "Disk type: " + spec.diskType.name() + " is attachable but AttachableDiskInfo is missing.");
         DiskInfo.NewAttacheableDiskInfo nadi = adi.newDiskInfo;
         DiskInfo.ExistingDiskInfo eadi = adi.existingDiskInfo;
         Assert.that((nadi != null || eadi != null), "DiskType: " + spec.diskType.name()
                 + " is attacheable but both NewAttacheableDiskInfo and ExistingAttacheableDiskInfo are null");

         if (nadi != null) {
            logger.debug("New diskType {} to be added on mount point {}",
                    new Object[]{spec.diskType.name(), spec.attachableDiskInfo.mountPoint});
            newDisksToAdd.add(spec);
         }

         if (eadi != null) {
            logger.debug("Existing diskType {} to be added on mount point {}",
                    new Object[]{spec.diskType.name(), spec.attachableDiskInfo.mountPoint});
            existingDisksToAdd.add(spec);
         }
      }

      int totalDisksToAdd = newDisksToAdd.size() + existingDisksToAdd.size();
      // This fails when every spec was skipped as not attachable, even though the list itself was
      // non-empty.
      Assert.that(totalDisksToAdd > 0, "DiskSpec contain no disks to be added.");
      // The share count is two per disk; for example, 2 new and 1 existing disks give 6.
      mSharesNum = 2 * totalDisksToAdd;

      this.allowAddController = allowAddController;
   }

   private String createDiskLabel(String diskName) {
      return "User persistent disk label " + diskName;
   }

   private List<VirtualDisk> constructDisksToAdd(CPVirtualMachine vm)
           throws CPVirtualDiskException, CPVcSubsystemException, CPVcException {
      Assert.notNull(vm, "VirtualMachine cannot be null");
      //create actual virtual disk types that will be attached
      virtualDisksToAdd = new ArrayList<VirtualDisk>();
      for (ProvisioningDiskSpec spec : newDisksToAdd) {
         DiskInfo.NewAttacheableDiskInfo nadi = spec.attachableDiskInfo.newDiskInfo;
         Assert.notNull(nadi, "NewAttacheableDiskInfo is null");
         VirtualDisk systemDisk = vm.getSystemDisk();
         Assert.notNull(systemDisk, "Failed to find system disk for VM: " + vm.getMoid() + " [" + vm.getName() + "]");
         String systemDiskPath = systemDisk.getFullDiskPath();
         // The directory part of the system disk path is kept; for example, "[ds1] vm1/vm1.vmdk"
         // gives "[ds1] vm1", and the new disk is created in the same folder.
         String dsPath = StringUtils.substringBeforeLast(systemDiskPath, "/");
         StringBuilder diskPathStringBuilder = new StringBuilder();
         // With no name given, the file name comes from the VM name, the lowercased type name and
         // the mount point. For example, VM "desk01", type PROFILE and mount point "D" give
         // "desk01-profile-D.vmdk".
         if (!StringUtils.isEmpty(nadi.diskName)) {
            diskPathStringBuilder.append(dsPath).append("/").append(nadi.diskName);
         } else {
            //default diskName = <vmName>-<disk_type>-<mountPoint>.vmdk
            diskPathStringBuilder.append(dsPath).append("/").append(vm.getName()).append("-")
                    .append(spec.diskType.name().toLowerCase())
                    .append("-")
                    .append(spec.attachableDiskInfo.mountPoint)
                    .append(".vmdk");
         }
         boolean useSeSparse = Util.isSeSparse(spec.deltaDiskFormat);
         // A new disk passes its configured size and false in the second-to-last argument. The
         // existing-disk loop passes a null size and true in that position.
         VirtualDisk disk =
                 new VirtualDisk(null, diskPathStringBuilder.toString(),
                         Long.valueOf(nadi.diskSize), useSeSparse, createDiskLabel(spec.diskType.name()),
                         "Summary", false, spec.diskProfileId);
         virtualDisksToAdd.add(disk);
      }

      for (ProvisioningDiskSpec spec : existingDisksToAdd) {
         DiskInfo.ExistingDiskInfo eadi = spec.attachableDiskInfo.existingDiskInfo;
         Assert.notNull(eadi, "ExistingAttacheableDiskInfo is null");
         boolean useSeSparse = Util.isSeSparse(spec.deltaDiskFormat);
         VirtualDisk disk = new VirtualDisk(null, eadi.diskPath, null, useSeSparse,
                 createDiskLabel(spec.diskType.name()), "Summary", true, spec.diskProfileId);
         virtualDisksToAdd.add(disk);
      }

      return virtualDisksToAdd;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
              "ActionInParam is of the wrong type: " + actionParams.getClass().getName());

      ExecuteParam inParam = (ExecuteParam) actionParams;
      Assert.notNull((inParam.getVirtualMachine() != null), "NULL VM passed");
      CPVirtualMachine vm = inParam.getVirtualMachine();
      this.vmMoId = vm.getMoid();

      if (newDisksToAdd.size() > 0) {
         logger.debug("Adding {} new disks for vm {}", newDisksToAdd.size(), vmMoId);
      }

      if (existingDisksToAdd.size() > 0) {
         logger.debug("Adding {} existing disks for vm {}", existingDisksToAdd.size(), vmMoId);
      }

      // This call sits outside the try, so its exceptions propagate out of execute instead of
      // being reported through vcCallback.
      List<VirtualDisk> disks = this.constructDisksToAdd(vm);
      try {
         int minBusNumber = 0;
         // When adding controllers is allowed, the lowest bus number passed to getReconfigSpec is
         // raised from 0 to 1.
         if (this.allowAddController) {
            minBusNumber = 1;
         }
         VirtualMachineConfigSpec reconfigSpec =
                 vm.getReconfigSpec(disks.toArray(new VirtualDisk[disks.size()]),
                         minBusNumber, inParam.osType, this.allowAddController);

         // Runs after getReconfigSpec and before reconfigVm, so the loc field reads each disk's
         // bus and unit numbers at that point.
         retrievePersistentDisksMetadata();
         this.vcConnection.reconfigVm(vm.getMoid(), reconfigSpec, this.vcCallback);
      } catch (CPException ex) {
         logger.debug("Failed to add persistent disks: {}", ex);
         this.vcCallback.invoke(VcTaskStatus.Error, ex);
      }
   }

   private void retrievePersistentDisksMetadata() {
      List<ProvisioningDiskSpec> diskSpecsToAdd = new ArrayList<ProvisioningDiskSpec>();
      diskSpecsToAdd.addAll(this.newDisksToAdd);
      diskSpecsToAdd.addAll(this.existingDisksToAdd);

      // Index i of the disk list must match index i of the combined spec list, which holds new
      // specs first and then existing ones.
      Assert.that(this.virtualDisksToAdd.size() == diskSpecsToAdd.size(),
              "Actual virtual disks to add and specs to add have different size");

      // data format: [mountPoint=<mountPoint>;usage=<usage>;loc=<bus>:<unit>;],[...]
      StringBuilder metadata = new StringBuilder();
      // Two disks mounted at D and E might give
      // "[mountPoint=D;usage=u1;loc=0:1;],[mountPoint=E;usage=u2;loc=1:0;]".
      for (int i = 0; i < this.virtualDisksToAdd.size(); i++) {
         VirtualDisk disk = this.virtualDisksToAdd.get(i);
         ProvisioningDiskSpec spec = diskSpecsToAdd.get(i);
         metadata
                 .append("[mountPoint=").append(spec.attachableDiskInfo.mountPoint)
                 .append(";usage=").append(spec.diskUsage.getValue())
                 .append(";loc=").append(disk.getBusNumber()).append(":").append(disk.getUnitNumber())
                 .append(";]");

         // The comma goes only between entries, so no comma follows the last entry.
         if (i < this.virtualDisksToAdd.size() - 1) {
            metadata.append(",");
         }
      }

      this.persistentDisksMetadata = metadata.toString();
   }

   public String getPersistentDisksMetadata() {
      return this.persistentDisksMetadata;
   }
}
