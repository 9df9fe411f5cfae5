/*
 * Attaches disks to a VM through one VC reconfigure call. The constructor splits the disk specs
 * into new and existing disks, skips non-attachable types and sizes the action's shares from the
 * count. execute then turns both lists into VirtualDisk objects, placing new disks beside the VM's
 * system disk. It asks the VM for a reconfigure spec and hands it to the VC connection, whose
 * outcome arrives through vcCallback. The constructor needs at least one attachable disk; the VM
 * itself is supplied only at execute time.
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

/**
 * Adds new and existing disks to a VM by reconfiguring it through VC.
 */
public class AddDiskAction extends VcAction {
    /**
     * Execute input holding the VM to reconfigure and its guest OS type; both must be non-null,
     * and both are passed on to getReconfigSpec.
     */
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
            return osType;
        }
    }

    private static final CPLogger logger = new CPLogger(AddDiskAction.class);

    /**
     * Filled by the constructor and read by constructDisksToAdd; a spec can sit in both lists when
     * it carries both new and existing disk info.
     */
    private List<ProvisioningDiskSpec> newDisksToAdd = new ArrayList<>();
    private List<ProvisioningDiskSpec> existingDisksToAdd = new ArrayList<>();

    /**
     * Set from the VM in execute and used only in debug log lines.
     */
    private String vmMoId;
    /**
     * When true, execute asks for a minimum bus number of 1 and lets getReconfigSpec add a
     * controller.
     */
    private boolean allowAddController;

    public AddDiskAction(Task parentTask,
                         IVcConnection vcConnection,
                         List<ProvisioningDiskSpec> diskSpecs,
                         boolean allowAddController, String rpMoid) {
        super(parentTask, vcConnection, rpMoid);

        Assert.notNull(diskSpecs, "Null new disk spec passed.");
        Assert.that(diskSpecs.size() > 0, "Disk spec size is 0");

        for (ProvisioningDiskSpec spec : diskSpecs) {
            Assert.notNull(spec.diskType, "Disk Type cannot be null");

            // Non-attachable specs are dropped silently, but if every spec is dropped the total
            // check below fails.
            if (!spec.diskType.isAttachable) {
                // if the disk type is non-attachable, do nothing and continue
                continue;
            }

            DiskInfo.AttachableDiskInfo adi = spec.attachableDiskInfo;
            Assert.notNull(adi, "Disk type: " + spec.diskType.name() +
                    " is attachable but AttachableDiskInfo is missing.");
            DiskInfo.NewAttacheableDiskInfo nadi = adi.newDiskInfo;
            DiskInfo.ExistingDiskInfo eadi = adi.existingDiskInfo;

            // At least one of new or existing info is required; having both is allowed and puts
            // the spec in both lists.
            Assert.that((nadi != null || eadi != null),
                    "DiskType: " + spec.diskType.name() +
                            " is attacheable but both NewAttacheableDiskInfo and " +
                            "ExistingAttacheableDiskInfo are null");

            if (nadi != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("New disk to be added: " + spec.diskType.name());
                }
                newDisksToAdd.add(spec);
            }

            if (eadi != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Existing disk to be added: " + spec.diskType.name());
                }
                existingDisksToAdd.add(spec);
            }
        }

        int totalDisksToAdd = newDisksToAdd.size() +
                existingDisksToAdd.size();
        Assert.that(totalDisksToAdd > 0,
                "DiskSpec contain no disks to be added.");
        // Two shares per disk: one new and two existing disks give a total of 3 and mSharesNum 6.
        // A spec with both kinds of info counts twice.
        mSharesNum = 2 * totalDisksToAdd;
        this.allowAddController = allowAddController;
    }

    private String createDiskLabel(String diskName) {
        return "disk label " + diskName;
    }

    /**
     * Builds all new disks first and then the existing ones, so the returned order follows the two
     * lists.
     */
    private List<VirtualDisk> constructDisksToAdd(CPVirtualMachine vm)
            throws CPVirtualDiskException, CPVcSubsystemException, CPVcException {
        Assert.notNull(vm, "VirtualMachine cannot be null");

        List<VirtualDisk> disks = new ArrayList<>();
        // The index runs across all new disks rather than per type, so two new specs of the same
        // type still get distinct file names ending in 0 and 1.
        int i = 0;
        for (ProvisioningDiskSpec spec : newDisksToAdd) {

            DiskInfo.NewAttacheableDiskInfo nadi = spec.attachableDiskInfo.newDiskInfo;
            Assert.notNull(nadi, "NewAttacheableDiskInfo is null");

            // Looked up again for each new disk; a VM with no system disk fails this assertion
            // only when there is at least one new disk.
            VirtualDisk systemDisk = vm.getSystemDisk();
            Assert.notNull(systemDisk, "Failed to find system disk for VM: " +
                    vm.getMoid() + " [" + vm.getName() + "]");
            String systemDiskPath = systemDisk.getFullDiskPath();

            /*
             * Get the system disk directory value from system disk path.
             * e.g. [datastore-name]my-vm-name/my-vm-name.vmdk
             */

            String dsPath = StringUtils.substringBeforeLast(systemDiskPath, "/");
            // Strips the file name from the system disk path and appends the type name plus the
            // index. System disk "[ds1]vm/vm.vmdk", type X and index 0 give "[ds1]vm/X0.vmdk". If
            // the path has no slash, substringBeforeLast returns it whole and the new name is
            // appended after the full vmdk path.
            String diskPath = dsPath + "/" + spec.diskType.name() + i++ + ".vmdk";

            boolean useSeSparse = Util.isSeSparse(spec.deltaDiskFormat);

            // A new disk gets a null first argument, its requested size, and false for the flag
            // that existing disks set to true.
            VirtualDisk disk = new VirtualDisk(null, diskPath, nadi.diskSize,
                    useSeSparse, createDiskLabel(spec.diskType.name()),
                    "Summary", false, spec.diskProfileId);

            disks.add(disk);
        }

        for (ProvisioningDiskSpec spec : existingDisksToAdd) {
            DiskInfo.ExistingDiskInfo eadi = spec.attachableDiskInfo
                    .existingDiskInfo;
            Assert.notNull(eadi, "ExistingAttacheableDiskInfo is null");

            boolean useSeSparse = Util.isSeSparse(spec.deltaDiskFormat);
            // An existing disk keeps its own path from the spec and passes a null size.
            VirtualDisk disk =
                    new VirtualDisk(null, eadi.diskPath, null,
                            useSeSparse, createDiskLabel(spec.diskType.name()),
                            "Summary", true, spec.diskProfileId);

            disks.add(disk);
        }

        return disks;
    }

    /**
     * The input must be this class's ExecuteParam; the reconfigure result is reported
     * asynchronously through vcCallback, not by returning.
     */
    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.notNull(actionParams, "Null input parameter passed.");
        Assert.that(actionParams instanceof ExecuteParam,
                "ActionInParam is of the wrong type: " +
                        actionParams.getClass().getName());
        ExecuteParam inParam = (ExecuteParam) actionParams;

        Assert.notNull(inParam.getVirtualMachine() != null, "NULL VM passed");
        CPVirtualMachine vm = inParam.getVirtualMachine();
        vmMoId = vm.getMoid();

        if (logger.isDebugEnabled()) {
            logger.debug("Adding " + newDisksToAdd.size() +
                    " new disks for vm " + vmMoId);
            logger.debug("Adding " + existingDisksToAdd.size() +
                    " existing disks for vm " + vmMoId);
        }

        // Built outside the try, so exceptions thrown while constructing disks propagate to the
        // caller instead of reaching vcCallback.
        List<VirtualDisk> disks = constructDisksToAdd(vm);
        try {
            int minBusNumber = 0;
            // When controllers may be added, bus 0 is excluded.
            if (true == allowAddController) {
                minBusNumber = 1;
            }

            VirtualMachineConfigSpec reconfigSpec =
                    vm.getReconfigSpec(disks.toArray(new VirtualDisk[disks.size()]),
                            minBusNumber, inParam.osType, allowAddController);
            vcConnection.reconfigVm(vm.getMoid(), reconfigSpec, vcCallback);
        } catch (CPException ex) {
            logger.error("Failed to add disks: " + ex.getMessage(), ex);
            vcCallback.invoke(VcTaskStatus.Error, ex);
        }
    }
}
