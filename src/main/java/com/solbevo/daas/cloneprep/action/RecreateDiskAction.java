/*
 * Reattaches one existing persistent disk to a VM using a new backing path, in a single VM
 * reconfigure. The constructor checks that the disk spec carries existing attachable disk info and
 * keeps it. execute builds one VirtualDisk from that spec and the path, then asks the VM for a
 * reconfig spec. It adds the persistent-disk metadata as extra config and submits the reconfigure
 * through the VC connection. The order matters: the disk list must be built before the metadata
 * step, which checks that the disk list and the spec list have the same size. Errors raised while
 * building or submitting the spec go to vcCallback as Error instead of being thrown.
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

/**
 * Reattach an existing user disk of a VM, using the given new disk path.
 */
public class RecreateDiskAction extends PersistentDiskAction {

   private static final CPLogger logger = new CPLogger(AddPersistentDiskAction.class);

   /**
    * Inputs for one execute call. The constructor asserts that all three values are non-null, so
    * the getters never return null for an instance built through it.
    */
   public static class ExecuteParam implements ActionInParam {

      private CPVirtualMachine vm;
      private String newDiskPath;
      /**
       * Guest OS type, passed on when building the reconfig spec.
       */
      private GuestInfo.GuestOsType osType;

      public ExecuteParam(CPVirtualMachine vm, String newDiskPath, GuestInfo.GuestOsType osType) {
         Assert.notNull(vm, "NULL vm passed.");
         Assert.notNull(newDiskPath, "NULL new disk path specified");
         Assert.notNull(osType, "null OS type specified.");

         this.vm = vm;
         this.newDiskPath = newDiskPath;
         this.osType = osType;
      }

      public CPVirtualMachine getVirtualMachine() {
         return this.vm;
      }

      public String getNewDiskPath() {
         return this.newDiskPath;
      }

      public GuestInfo.GuestOsType getGuestOsType() {
         return this.osType;
      }
   }

   /**
    * Set only in the constructor, and only when the spec has existing disk info. Both
    * constructDiskToAdd and retrievePersistentDisksMetadata read it.
    */
   private ProvisioningDiskSpec diskToRecreate;
   /**
    * Assigned from the VM in execute, so it is still null when the constructor logs it.
    */
   private String vmMoId;
   /**
    * When true, the reconfig spec may add a controller, and execute raises the lowest bus number
    * it allows from 0 to 1.
    */
   private boolean allowAddController;

   public RecreateDiskAction(Task parentTask, IVcConnection vcConnection,
                             ProvisioningDiskSpec diskSpec, boolean allowAddController, String rpMoid) {
      super(parentTask, vcConnection, rpMoid);

      Assert.notNull(diskSpec, "Null new disk spec passed.");
      Assert.notNull(diskSpec.diskType, "Disk Type cannot be null");

      if (!diskSpec.diskType.isAttachable) {
         logger.debug("A disk with no attachable info was provided to VM {} for ProvisioningDiskSpec {}", this.vmMoId,
               diskSpec.toString());
      }

      // Both the attachable info and its existing-disk info must be present, and the asserts stop
      // construction otherwise. A spec whose type is not marked attachable is only logged above,
      // so it still passes if these fields are set.
      DiskInfo.ExistingDiskInfo eadi = null;
      DiskInfo.AttachableDiskInfo adi = diskSpec.attachableDiskInfo;
      Assert.notNull(adi, "Disk type: " + diskSpec.diskType.name() + " is attachable but AttachableDiskInfo is " +
            "missing.");

      eadi = adi.existingDiskInfo;
      Assert.that(eadi != null, "DiskType: " + diskSpec.diskType.name()
            + " is attacheable but ExistingAttacheableDiskInfo is null");

      if (eadi != null) {
         logger.debug("Existing diskType {} to be added on mount point {}", diskSpec.diskType.name(),
               diskSpec.attachableDiskInfo.mountPoint);
         this.diskToRecreate = diskSpec;
      }

      mSharesNum = 2;
      this.allowAddController = allowAddController;
   }

   /**
    * Builds the label from the disk type name: a type named DATA gives "User persistent disk label
    * DATA".
    */
   private String createDiskLabel(String diskName) {
      return "User persistent disk label " + diskName;
   }

   /**
    * Construct the disk which will be added to the VM.
    *
    * @param vm the VM the disk is added to
    * @param newDiskPath path of the disk backing
    * @return list of disk constructed.
    */
   private List<VirtualDisk> constructDiskToAdd(CPVirtualMachine vm, String newDiskPath)
         throws CPVirtualDiskException, CPVcSubsystemException, CPVcException {
      Assert.notNull(vm, "VirtualMachine cannot be null");

      // Replaces the list on every call, so it always holds exactly the one disk built here.
      // retrievePersistentDisksMetadata relies on that size.
      this.virtualDisksToAdd = new ArrayList<>();

      DiskInfo.ExistingDiskInfo eadi = diskToRecreate.attachableDiskInfo.existingDiskInfo;
      Assert.notNull(eadi, "ExistingAttacheableDiskInfo is null");

      // The spec's delta disk format decides the SE sparse flag. The disk id and SCSI bus number
      // are passed as null, and the backing is marked to be added to the VM.
      boolean useSeSparse = Util.isSeSparse(diskToRecreate.deltaDiskFormat);
      VirtualDisk disk = new VirtualDisk(null /* DiskId */, newDiskPath,
            null /* SCSIBusNum */, useSeSparse, createDiskLabel(diskToRecreate.diskType.name()),
            "Summary", true /* addBackingToVM */, diskToRecreate.diskProfileId);


      this.virtualDisksToAdd.add(disk);
      return this.virtualDisksToAdd;
   }


   /**
    * Builds and submits the reconfigure; completion arrives through vcCallback, inherited from the
    * base action.
    */
   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: "
            + actionParams.getClass().getName());

      ExecuteParam inParam = (ExecuteParam) actionParams;

      Assert.notNull(inParam.getVirtualMachine() != null, "NULL VM passed");
      Assert.notNull(inParam.getNewDiskPath() != null, "NULL value for new disk path");

      CPVirtualMachine vm = inParam.getVirtualMachine();
      String newDiskPath = inParam.getNewDiskPath();
      vmMoId = vm.getMoid();
      logger.debug("Adding existing disks for vm {}", this.vmMoId);
      // This call sits outside the try, so its exceptions propagate to the caller and are not
      // reported through vcCallback.
      List<VirtualDisk> disks = constructDiskToAdd(vm, newDiskPath);

      try {
         // Bus number 0 is kept free when a controller may be added.
         int minBusNumber = 0;
         // Example: with allowAddController true, minBusNumber becomes 1, so bus 0 is not used for
         // the disk.
         if (allowAddController) {
            minBusNumber = 1;
         }

         VirtualMachineConfigSpec reconfigSpec = vm.getReconfigSpec(disks.toArray(new VirtualDisk[disks.size()]),
               minBusNumber, inParam.osType, allowAddController /* allowAddController */);

         // Must follow constructDiskToAdd, because the metadata step asserts that
         // virtualDisksToAdd holds one entry for the one spec.
         retrievePersistentDisksMetadata();

         List<OptionValue> extraConfig = buildPeristentDisksInfoInAddExtraConfig(vm);
         // A null result means no extra config is added; the reconfigure still goes ahead.
         if (extraConfig != null) {
            reconfigSpec.getExtraConfig().addAll(extraConfig);
         }
         vcConnection.reconfigVm(vm.getMoid(), reconfigSpec, vcCallback);
      } catch (CPException ex) {
         logger.debug("Failed to add persistent disks: {}", ex);
         vcCallback.invoke(VcTaskStatus.Error, ex);
      }
   }

   /**
    * Wraps the single kept spec in a list so it lines up one-to-one with virtualDisksToAdd before
    * the metadata is stored.
    */
   private void retrievePersistentDisksMetadata() {
      List<ProvisioningDiskSpec> diskSpecsToAdd = new ArrayList<>();
      diskSpecsToAdd.add(diskToRecreate);

      Assert.that(this.virtualDisksToAdd.size() == diskSpecsToAdd.size(),
            "Actual virtual disks to add and specs to add have different size");

      setPersistentDisksMetadata(diskSpecsToAdd);
   }

}
