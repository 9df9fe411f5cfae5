/*
 * Creates a persistent instant clone of a parent VM within the CreateDesktopAction flow.
 * constructExtraConfigs always writes the clone UUID and machine password settings, and adds the
 * VM path on resync. createDesktopVM then reserves the clone UUID, fills the instant-clone
 * parameters, builds NIC specs using the supplied MAC addresses and sends one createInstantClone
 * request with the BIOS UUID. Task completion goes to CreateInstantCloneActionCallback, which
 * releases the reserved UUID after a failed resync and then delegates to the base desktop
 * callback.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.OptionValue;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CreateInstantCloneAction extends CreateDesktopAction {

    public class CreateInstantCloneActionCallback extends CreateDesktopCallback {
        private CreateInstantCloneActionCallback(VcAction action) {
            super(action);
        }

        public void invoke(VcTaskStatus status, Object result) {
            // The finally block makes the base callback run even when releasing the UUID throws,
            // since that exception is only logged.
            try {
                // if resyncing and vm creation fails, remove the uuid we reserved
                if (resync && status == VcTaskStatus.Error) {
                    vcConnection.unreserveVmUuid(cloneUuid);
                }
            } catch (Exception e) {
                logger.warn("Exception encountered during callback handling", e);
            } finally {
                super.invoke(status, result);
            }
        }
    }

    private static final CPLogger logger = new CPLogger(CreateInstantCloneAction.class);

    /**
     * macAddresses go to the network handling in createDesktopVM, biosUuid to createInstantClone,
     * and vmPath only into the resync extra config.
     */
    private String[] macAddresses;
    private String biosUuid;
    private String vmPath;

    public CreateInstantCloneAction(Task parentTask,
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
        String vmPath) {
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
        // Assigned after super so this action reports completion through the UUID-releasing
        // callback.
        vcCallback = new CreateInstantCloneActionCallback(this);
        this.macAddresses = macAddresses;
        this.biosUuid = biosUuid;
        this.vmPath = vmPath;
    }

    @Override
    protected void createDesktopVM(IVcConnection vcConnection, CreateDesktopExecuteParam param,
            List<OptionValue> extraConfigs)
            throws CPException {
        Assert.notNull(vcConnection, "IVcConnection is missing");
        Assert.notNull(param, "ExcecuteParam is missing");

        // Unlike the fork and linked-clone paths, the UUID is reserved on resync too, which is why
        // the callback releases it when a resync fails.
        if (!vcConnection.reserveVmUuid(this.cloneUuid)) {
            throw new CPException(
                "Cloneprep Uuid "
                    + this.cloneUuid
                    + " already used. Cannot clone vm "
                    + vmName);
        }

        populateInstantCloneParams(param);

        // The supplied MAC addresses go into the network handling together with the replica VM; a
        // null instruction yields null device specs.
        instruction = handleNetworkMultiNic(param.getReplicaVm(), nicNetworkMoIdsMap,
            macAddresses, null /* locationId */, true);

        vcConnection.createInstantClone(this.vmName,
            param.getParentVmMoId(),
            getFolderMoId(),
            param.getDatastoreMoId(),
            this.rpMoid,
            extraConfigs,
            instruction == null ? null : instruction.vdcSpecs,
            biosUuid,
            this.vcCallback);

    }

    @Override
    protected List<OptionValue> constructExtraConfigs(CreateDesktopExecuteParam param)
            throws CPException {
        Map<VcConstants.ExtraConfigKey, String> xconfig = constructCommonExtraConfigs(param);

        xconfig.put(VcConstants.ExtraConfigKey.CP_CLONE_UUID, cloneUuid);
        
        constructMachinePasswordConfig(param, xconfig);

        // When resyncing, pass the VM path to guestinfo
        if (resync) {
            // For example, vmPath "/dc/vm/pool" and vmName "desk-01" give "/dc/vm/pool/desk-01".
            xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_VM_PATH, vmPath + "/" + vmName);
        }

        return VcUtil.constructExtraConfigs(xconfig);
    }

}
