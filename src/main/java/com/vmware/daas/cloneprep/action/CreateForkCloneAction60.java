/*
 * Fork-clone variant of the desktop action. It passes no NIC-to-network map to the base, reserves
 * the clone UUID, prepares networks from the replica VM and starts createForkClone with the shared
 * callback. Extra config is the common set plus, for non-resync runs, the clone UUID and the
 * machine password entries. The base execute calls constructExtraConfigs before createDesktopVM,
 * so the config is built before the UUID is reserved.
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

public class CreateForkCloneAction60 extends CreateDesktopAction {
    private static final CPLogger logger = new CPLogger(CreateForkCloneAction60.class);

    public CreateForkCloneAction60(final Task parentTask, final IVcConnection vcConnection,
            final String cloneUuid, final String newVmName, final String vmGuestName,
            final String folderMoId, final VcConstants.VMForkChildType childType,
            final boolean resync, final String rpMoid) {
        // The NIC-to-network map is passed as null.
        super(parentTask, vcConnection, cloneUuid, newVmName, vmGuestName,
                folderMoId, childType, resync, rpMoid, null);
    }

    @Override
    protected void createDesktopVM(final IVcConnection vcConnection,
            final CreateDesktopExecuteParam param, final List<OptionValue> extraConfigValues)
            throws CPException {
        Assert.notNull(vcConnection, "IVcConnection is missing");
        Assert.notNull(param, "ExcecuteParam is missing");
        // Resync runs skip the UUID reservation. Otherwise a UUID that is already taken aborts the
        // clone with a CPException, which the base execute reports as an Error completion.
        if (!resync) {
            if (!vcConnection.reserveVmUuid(cloneUuid)) {
                throw new CPException("CloneUuid " + cloneUuid + " already used. Cannot clone vm " + vmName);
            }
        }

        // Sets the host and parent VM before the network and clone steps, so the callback can use
        // them.
        populateInstantCloneParams(param);

        // The instruction is kept on the action so an Error completion can roll its network
        // reservations back. A null instruction sends no network specs to the clone call.
        instruction = handleNetworkMultiNic(param.getReplicaVm(), null, null, null, true);

        // The clone runs asynchronously and finishes through vcCallback.
        vcConnection.createForkClone(vmName,
                param.getParentVmMoId(), getFolderMoId(), param.getDatastoreMoId(), rpMoid,
                extraConfigValues, childType, vcCallback, instruction == null ?
                        null : instruction.vdcSpecs);
    }

    @Override
    protected List<OptionValue> constructExtraConfigs(final CreateDesktopExecuteParam param) throws CPException {
        final Map<VcConstants.ExtraConfigKey, String> xconfig = constructCommonExtraConfigs(param);
        if (!resync) {
            xconfig.put(VcConstants.ExtraConfigKey.CP_CLONE_UUID, cloneUuid);
            constructMachinePasswordConfig(param, xconfig);
        }

        // Converts the key map into the OptionValue list passed to the clone call.
        return VcUtil.constructExtraConfigs(xconfig);
    }
}
