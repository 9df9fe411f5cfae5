/*
 * Attaches new and existing virtual disks to a VM through a vCenter reconfigure. The constructor
 * sorts the given disk specs into a list of new disks and a list of existing disks, skipping types
 * that are not attachable, and sets the share count from the number of disks. execute turns both
 * lists into VirtualDisk objects and asks the VM for a reconfigure spec. It then submits that spec
 * on the connection, and the outcome goes to vcCallback. A CPException raised while building the
 * spec or submitting it is sent to the callback as an Error instead of being thrown.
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
import com.solbevo.vim25hic.VirtualMachineConfigSpec;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Add disk action is able to add a set of existing disks or new disks to an existing virtual machine.
 */

public class AddDiskAction extends VcAction {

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
     * A spec that has both new and existing disk info is put in both lists, so it counts as two
     * disks.
     */
    private List<ProvisioningDiskSpec> newDisksToAdd = new ArrayList<ProvisioningDiskSpec>();
    private List<ProvisioningDiskSpec> existingDisksToAdd = new ArrayList<ProvisioningDiskSpec>();

    /**
     * This is set only in execute, from the VM being changed.
     */
    private String vmMoId;
    private boolean allowAddController;

    /**
     * @param parentTask
     *            The parent task to which the action will send notifications.
     * @param vcConnection
     *            Virtual center connection which must be used.
     * @param diskSpecs
     *            List of ProvisioningDiskSpec describing each disk.
     * @param allowAddController
     *            Whether a new controller may be added for the disks.
     * @param rpMoid
     *            moId of the resource pool in which the VM is located.
     */
    public AddDiskAction(Task parentTask, IVcConnection vcConnection, List<ProvisioningDiskSpec> diskSpecs, 
            boolean allowAddController, String rpMoid) {
        super(parentTask, vcConnection, rpMoid);
        int totalDisksToAdd;

        Assert.notNull(diskSpecs, "Null new disk spec passed.");
        Assert.that((diskSpecs.size() > 0), "Disk spec size is 0");

        for (ProvisioningDiskSpec spec : diskSpecs) {
            Assert.notNull(spec.diskType, "Disk Type cannot be null");
            
            // Non-attachable types are skipped without error. If every spec is skipped, the
            // assertion after the loop fails.
            if (!spec.diskType.isAttachable) {
                continue;
            }
            
            DiskInfo.AttachableDiskInfo adi = spec.attachableDiskInfo; 
            Assert.notNull(adi, "Disk type: " + spec.diskType.name() + " is attachable but AttachableDiskInfo is missing.");
            DiskInfo.NewAttacheableDiskInfo nadi = adi.newDiskInfo;
            DiskInfo.ExistingDiskInfo eadi = adi.existingDiskInfo;
            // Each attachable spec must have at least one of new or existing info. A spec with
            // neither fails here.
            Assert.that((nadi != null) || (eadi != null),
                        "DiskType: " + spec.diskType.name() + " is attacheable but both NewAttacheableDiskInfo and ExistingAttacheableDiskInfo are null"); 
                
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
        
        totalDisksToAdd = newDisksToAdd.size() + existingDisksToAdd.size();
        
        // With a spec of one new disk and one existing disk, totalDisksToAdd is 2 and the share
        // count is 2 * ADD_DISK = 4.
        Assert.that((totalDisksToAdd > 0),"DiskSpec contain no disks to be added.");
        mSharesNum = ActionShares.ADD_DISK * totalDisksToAdd;
        this.allowAddController = allowAddController;
    }
    
    private String createDiskLabel(String diskName) {
        return "disk label " + diskName;        
    }

    /**
     * New disks come first, in list order, and are followed by the existing disks. This is the
     * order in which they are passed to getReconfigSpec.
     */
    private List<VirtualDisk> constructDisksToAdd(CPVirtualMachine vm) 
            throws CPVirtualDiskException, CPVcSubsystemException, CPVcException {
        Assert.notNull(vm, "VirtualMachine cannot be null");
        
        String diskPath;
        String systemDiskPath;
        String dsPath;

        List<VirtualDisk> disks = new ArrayList<VirtualDisk>();
        
        // The counter runs only over new disks, so file names stay distinct within one call even
        // when several disks share a type.
        int i = 0;
        // Construct disks to be added
        for (ProvisioningDiskSpec spec : newDisksToAdd) {
            DiskInfo.NewAttacheableDiskInfo nadi = spec.attachableDiskInfo.newDiskInfo;
            Assert.notNull(nadi, "NewAttacheableDiskInfo is null");

            // The system disk is looked up for each new disk. A VM without one fails the
            // assertion, and the exception stops execute.
            VirtualDisk systemDisk = vm.getSystemDisk();
            Assert.notNull(systemDisk, "Failed to find system disk for VM: " + vm.getMoid() + " [" + vm.getName() + "]");
            systemDiskPath = systemDisk.getFullDiskPath();
            // For a system disk path of "[ds1] vm/vm.vmdk" with a type named DATA, dsPath is
            // "[ds1] vm" and the first new disk becomes "[ds1] vm/DATA0.vmdk". If the path has no
            // "/", StringUtils returns it whole.
            dsPath = StringUtils.substringBeforeLast(systemDiskPath, "/");
            diskPath = dsPath + "/" + spec.diskType.name() + i++ + ".vmdk";
            boolean useSeSparse = Util.isSeSparse(spec.deltaDiskFormat);
            // New disks take their size from the spec and pass false in the flag that existing
            // disks set to true.
            VirtualDisk disk = new VirtualDisk(null, diskPath, nadi.diskSize, useSeSparse,
                                               createDiskLabel(spec.diskType.name()), "Summary", false, spec.diskProfileId);
            disks.add(disk);
        }
        
        for (ProvisioningDiskSpec spec : existingDisksToAdd) {
            DiskInfo.ExistingDiskInfo eadi = spec.attachableDiskInfo.existingDiskInfo;
            Assert.notNull(eadi, "ExistingAttacheableDiskInfo is null");
            
            boolean useSeSparse = Util.isSeSparse(spec.deltaDiskFormat);
            // Existing disks reuse the given path and pass no size.
            VirtualDisk disk = new VirtualDisk(null, eadi.diskPath, null, useSeSparse,
                                               createDiskLabel(spec.diskType.name()), "Summary", true, spec.diskProfileId);
            disks.add(disk);
        }
        return disks;        
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.notNull(actionParams, "Null input parameter passed.");
        Assert.that((actionParams instanceof ExecuteParam), 
                    "ActionInParam is of the wrong type: " + actionParams.getClass().getName());  
        ExecuteParam inParam = (ExecuteParam) actionParams;
        Assert.notNull(inParam.getVirtualMachine() != null, "NULL VM passed");
        
        CPVirtualMachine vm = inParam.getVirtualMachine();
        vmMoId = vm.getMoid();
        
        if (logger.isDebugEnabled()){
            logger.debug("Adding " + newDisksToAdd.size() + " new disks for vm " + vmMoId);
            logger.debug("Adding " + existingDisksToAdd.size() + " existing disks for vm " + vmMoId);
        }

        // This runs outside the try, so a failure while constructing the disks propagates to the
        // caller instead of reaching vcCallback.
        List<VirtualDisk> disks = constructDisksToAdd(vm);
        try {
            VirtualMachineConfigSpec reconfigSpec;
            int minBusNumber = 0;
            if (allowAddController) {
                // leave bus 0 out when a controller may be added
                minBusNumber = 1;
            }
            // The minimum bus and the allowAddController flag both go to the VM, which builds the
            // device changes for the given OS type.
            reconfigSpec = vm.getReconfigSpec(disks.toArray(new VirtualDisk[disks.size()]), minBusNumber, 
                    inParam.getGuestOsType(), allowAddController);
            // Completion, whether success or failure, is reported through vcCallback rather than
            // as a return value.
            vcConnection.reconfigVm(vm.getMoid(), reconfigSpec, vcCallback);
        } catch (CPException ex) {
            logger.error("Failed to add disks: " + ex.getMessage(), ex);
            vcCallback.invoke(VcTaskStatus.Error, ex);
        }
    }
}
