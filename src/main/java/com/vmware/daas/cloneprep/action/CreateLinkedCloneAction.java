/*
 * Creates a desktop VM as a linked clone of the first snapshot of a replica VM, within the
 * CreateDesktopAction flow. The constructor fixes most clone settings: a grain size of 4, no host,
 * and no CPU, memory or core overrides. constructExtraConfigs marks the VM as a linked clone and
 * sets the clone UUID, primed and debug-state keys. createDesktopVM checks the replica and
 * snapshot moids, reserves the clone UUID unless resyncing, builds NIC specs and submits one
 * createClone55 request that creates new child disk backings on the chosen datastore.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.OptionValue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class CreateLinkedCloneAction extends CreateDesktopAction {

    private String hostMoId;
    private VirtualDisk.DeltaDiskFormat diskFormat;
    private int grainSizeKb;
    private String vmProfileId;
    private String diskProfileId;
    private Integer orideNumCpu;
    private Integer orideCoresPerSocket;
    private Integer orideRamInMB;
    private String[] macAddresses;
    private String biosUuid;
    private String vmPath;

    private static final CPLogger logger = new CPLogger(CreateLinkedCloneAction.class);

    public CreateLinkedCloneAction(Task parentTask,
        IVcConnection vcConnection,
        String cloneUuid,
        String vmName,
        String vmGuestName,
        String folderMoId,
        Map<String, Set<String>> nicNetworkMoIdsMap,
        String[] macAddresses,
        String biosUuid,
        boolean resync,
        String rpMoid,
        String vmPath,
        VirtualDisk.DeltaDiskFormat diskFormat,
        String vmProfileId,
        String diskProfileId) {
        super(parentTask,
            vcConnection,
            cloneUuid,
            vmName,
            vmGuestName,
            folderMoId,
            VcConstants.VMForkChildType.PERSISTENT,
            resync,
            rpMoid,
            nicNetworkMoIdsMap);
        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new CreateLinkedCloneAction for Task " + parentTask);
        }
        // A small shares value compared with the 600 set by CreateFullCloneAction.
        this.mSharesNum = 10;
        this.diskFormat = diskFormat;

        // Fixed at 4 whatever the diskFormat, and passed unchanged to createClone55.
        this.grainSizeKb = 4;

        this.macAddresses = macAddresses;
        this.biosUuid = biosUuid;
        this.vmPath = vmPath;

        this.hostMoId = null; // always null as of today

        this.vmProfileId = vmProfileId;

        this.diskProfileId = diskProfileId;

        // All three stay null, so createClone55 always receives null for the CPU, memory and core
        // overrides.
        this.orideNumCpu = null;
        this.orideCoresPerSocket = null;
        this.orideRamInMB = null;
    }

    protected void createDesktopVM(IVcConnection vcConnection,
        CreateDesktopExecuteParam param,
        List<OptionValue> extraConfigs) throws CPException {

        // Both moids are checked before the UUID is reserved, so a replica without a moid or
        // snapshot fails without holding a reservation.
        String replicaMoid = param.getReplicaVm().getMoid();
        Assert.that(!StringUtils.isEmpty(replicaMoid),
            "Replica Vm MoId must be set before calling this method.");
        // Only the first snapshot in the replica's list is used; an empty list fails here with an
        // index error before the assertion is reached.
        String ssMoid = ((SnapshotTree) param.getReplicaVm().getVmSnapshots().get(0)).getMoid();
        Assert.that(!StringUtils.isEmpty(ssMoid),
            "Set Replica Snapshot Id before calling this method.");

        if (!resync && !vcConnection.reserveVmUuid(this.cloneUuid)) {
            throw new CPException("CloneUuid " + this.cloneUuid
                + " already used. Cannot clone vm " + vmName);
        }
        // Thin unless diskFormat is nativeFormat; a null format also counts as thin.
        boolean isThinProvisioned = diskFormat != VirtualDisk.DeltaDiskFormat.nativeFormat;

        // For vGPU on a local datastore, use the host selected in the param
        if (isVGPUOnLocalDS) {
            selectedHost = param.getSelectedHost();
        }

        instruction = handleNetworkMultiNic(param.getReplicaVm(), nicNetworkMoIdsMap,
            macAddresses, null/* locationId */, true);

        // The clone comes from the replica's snapshot with createNewChildDiskBacking and is placed
        // in the inherited folderMoId and rpMoid; no customization spec name is passed.
        vcConnection.createClone55(vmName,
            replicaMoid,
            ssMoid,
            folderMoId,
            param.getDatastoreMoId(),
            rpMoid,
            hostMoId,
            isThinProvisioned,
            VirtualDisk.RelocateDiskMoveOptions.createNewChildDiskBacking,
            diskFormat,
            grainSizeKb,
            vmProfileId,
            diskProfileId,
            extraConfigs,
            orideNumCpu,
            orideRamInMB,
            orideCoresPerSocket,
            vcCallback,
            instruction == null ? null : instruction.vdcSpecs,
            null,
            false);
    }

    @Override
    protected List<OptionValue> constructExtraConfigs(CreateDesktopExecuteParam param)
            throws CPException {
        Map<VcConstants.ExtraConfigKey, String> xconfig = constructCommonExtraConfigs(param);

        if (!resync) {
            xconfig.put(VcConstants.ExtraConfigKey.CP_CLONE_UUID, cloneUuid);
        } else {
            // When resyncing, clear the clone uuid identifier
            xconfig.put(VcConstants.ExtraConfigKey.CP_CLONE_UUID, "");
        }

        // Both keys are written with empty values on every call, whether or not the action is
        // resyncing.
        xconfig.put(VcConstants.ExtraConfigKey.CP_PRIMED, "");
        xconfig.put(VcConstants.ExtraConfigKey.INTERNAL_VM_DEBUG_STATE, "");

        // Mark the VM as a linked clone
        xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IS_LC, "1");

        return VcUtil.constructExtraConfigs(xconfig);
    }
}
