/*
 * Creates a desktop VM as a fork child of a parent VM by overriding two steps of the
 * CreateDesktopAction flow. constructExtraConfigs builds the extra configuration options, and
 * createDesktopVM receives them. createDesktopVM reserves the clone UUID, fills the instant-clone
 * parameters, derives per-NIC network specs from the replica VM and submits one createForkClone
 * request, whose completion goes to the inherited vcCallback. On resync the UUID is not reserved
 * or written to the config, and no machine password entry is added.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.OptionValue;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CreateForkCloneAction65 extends CreateDesktopAction {

    private static final CPLogger log = new CPLogger(CreateForkCloneAction65.class);

    public CreateForkCloneAction65(Task parentTask, IVcConnection vcConnection, String cloneUuid,
            String vmName, String vmGuestName,
            String folderMoId, VcConstants.VMForkChildType childType,
            boolean resync, String rpMoid,
            Map<String, Set<String>> nicNetworkMoIdsMap) {
        super(parentTask, vcConnection, cloneUuid, vmName, vmGuestName,
            folderMoId, childType, resync, rpMoid, nicNetworkMoIdsMap);
    }

    @Override
    protected void createDesktopVM(IVcConnection vcConnection, CreateDesktopExecuteParam param,
            List<OptionValue> extraConfigs)
            throws CPException {
        Assert.notNull(vcConnection, "IVcConnection is missing");
        Assert.notNull(param, "ExcecuteParam is missing");

        // Reservation is skipped on resync; otherwise a UUID already reserved on this connection
        // stops the clone before any request reaches vCenter.
        if (!resync && !vcConnection.reserveVmUuid(this.cloneUuid)) {
            throw new CPException(
                "CloneUuid " + this.cloneUuid + " already used. Cannot clone vm " + vmName);
        }

        populateInstantCloneParams(param);

        // MAC addresses and location are passed as null; when no instruction comes back,
        // createForkClone receives null device specs.
        instruction = handleNetworkMultiNic(param.getReplicaVm(), nicNetworkMoIdsMap,
            null/* macAddresses */, null /* locationId */, true);

        vcConnection.createForkClone(this.vmName, param.getParentVmMoId(), getFolderMoId(),
            param.getDatastoreMoId(), this.rpMoid, extraConfigs,
            this.childType, this.vcCallback,
            instruction == null ? null : instruction.vdcSpecs);
    }

    @Override
    protected List<OptionValue> constructExtraConfigs(CreateDesktopExecuteParam param) throws CPException {
        Map<VcConstants.ExtraConfigKey, String> xconfig = constructCommonExtraConfigs(param);

        if (!resync) {
            xconfig.put(VcConstants.ExtraConfigKey.CP_CLONE_UUID, cloneUuid);
            
            constructMachinePasswordConfig(param, xconfig);
        }
        
        return VcUtil.constructExtraConfigs(xconfig);
    }
}
