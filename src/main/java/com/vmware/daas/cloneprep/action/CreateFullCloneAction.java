/*
 * Clones an existing VM, found by its instance UUID, into a full clone with optional CPU, memory,
 * storage-policy, disk-format and network overrides. The constructor resolves the source VM's moid
 * and records every setting. execute builds the extra configuration, derives NIC network specs
 * when a network map is given, and submits one createClone55 request into the folder carried by
 * its ExecuteParam. Completion reaches CreateFullCloneCallback, which puts the new VM into the
 * connection's cache before handing on to the base callback. handleVcResult turns off retry and
 * keeps the new moid for getResultCloneVmMoId.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPInvalidParameterException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.service.AdvancedConfigurationSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.OptionValue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class CreateFullCloneAction extends LargeSharesVcAction {

    private static final CPLogger logger = new CPLogger(CreateFullCloneAction.class);

    /**
     * On success the task result is the new VM's moid as a String, and the VM is added to the
     * cache at once; in every case the base callback runs last.
     */
    public class CreateFullCloneCallback extends VcCompletionCallback {

        public CreateFullCloneCallback(VcAction action) {
            super(action);
        }

        public void invoke(VcTaskStatus status, Object result) {
            if (status == VcTaskStatus.Success) {
                String vmMoid = (String)result;
                
                // Try to add full clone VM to cache synchronously when it was created.
                CPVirtualMachine cpVM = CreateFullCloneAction.this.vcConnection.addVmsToCacheSync(vmMoid);
                // A null cache entry is only logged; the clone is still reported with the original
                // status.
                if (cpVM == null) {
                    logger.warn("Full clone VM {} was not added to cache, immediate operations on the VM may fail.", CreateFullCloneAction.this.vmName);
                }
                
                logger.debug("successfully created full clone VM {} with moid {}", CreateFullCloneAction.this.vmName, vmMoid);
            } else {
                logger.debug("Failed to create full clone VM {}", CreateFullCloneAction.this.vmName);
            }
            super.invoke(status, result);
        }
    }

    // Optional params, passed in 'execute'
    public static class ExecuteParam implements ActionInParam {
        /**
         * Folder the clone is placed in; execute casts its argument to this type, so callers must
         * pass an ExecuteParam.
         */
        private String folderMoid;

        public ExecuteParam(String folderMoid) {
            this.folderMoid = folderMoid;
        }

        public String getFolderMoid() {
            return this.folderMoid;
        }
    };

    // in params, passed in constructor
    private String vmName;
    private String datastoreMoId;
    private String resourcePoolMoId;
    private String hostMoId;
    private VirtualDisk.RelocateDiskMoveOptions diskMoveOptions;
    private VirtualDisk.DeltaDiskFormat diskFormat;
    private int grainSizeKb;
    private String vmProfileId;
    private String diskProfileId;
    private Integer orideNumCpu;
    private Integer orideCoresPerSocket;
    private Integer orideRamInMB;
    private VcUtil.NetworkConfigInstruction instruction;
    private Map<String, Set<String>> nicNetworkMoIdsMap;
    private String sourceVmMoid;
    private String cloneUUID;
    private String computerName;
    private String customizationSpecName;
    /**
     * Its configMap seeds the extra configuration, so it must be non-null by the time execute
     * runs.
     */
    private AdvancedConfigurationSpec advConfigSpec;
    // out params
    private String resultCloneMoId;

    public CreateFullCloneAction(Task parentTask,
        IVcConnection vcConnection,
        String vmName,
        String datastoreMoId,
        String resourcePoolMoId,
        String hostMoId,
        VirtualDisk.RelocateDiskMoveOptions diskMoveOptions,
        VirtualDisk.DeltaDiskFormat diskFormat,
        int grainSizeKb,
        String vmProfileId,
        String diskProfileId,
        Integer orideNumCpu, Integer orideRamInMB, Integer orideCoresPerSocket,
        Map<String, Set<String>> nicNetworkMoIdsMap,
        String vmInstanceUuid,
        String cloneUUID,
        String computerName,
        String customizationSpecName,
        AdvancedConfigurationSpec advConfigSpec) {
        super(parentTask, vcConnection, resourcePoolMoId);
        Assert.notNullOrEmpty(vmName, "VM name is missing");

        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new CreateFullCloneAction for Task {}", parentTask);
        }

        vcCallback = new CreateFullCloneCallback(this);
        // Fixed shares value handed to the inherited LargeSharesVcAction handling; the
        // linked-clone action sets 10 instead.
        this.mSharesNum = 600;
        this.vmName = vmName;
        this.datastoreMoId = datastoreMoId;
        this.resourcePoolMoId = resourcePoolMoId;
        this.hostMoId = hostMoId;
        this.diskMoveOptions = diskMoveOptions;
        this.diskFormat = diskFormat;
        this.grainSizeKb = grainSizeKb;
        this.vmProfileId = vmProfileId;
        this.diskProfileId = diskProfileId;
        this.orideNumCpu = orideNumCpu;
        this.orideCoresPerSocket = orideCoresPerSocket;
        this.orideRamInMB = orideRamInMB;
        this.nicNetworkMoIdsMap = nicNetworkMoIdsMap;
        this.cloneUUID = cloneUUID;
        this.customizationSpecName = customizationSpecName;
        this.computerName = computerName;
        this.advConfigSpec = advConfigSpec;

        // Retrieve vm moid from instance UUID and use it to clone
        try {
            // If the lookup throws, the error is only logged and sourceVmMoid stays null; the
            // action is still built, and execute later passes that null moid on.
            this.sourceVmMoid = vcConnection.getVmMoId(vmInstanceUuid);
        } catch (CPVcSubsystemException | CPVcException | CPInvalidParameterException e) {
            logger.error("Failed to get VM Moid from instance UUID {} : {}", vmInstanceUuid, e.getMessage());
        }
    }

    /**
     * Starts from the advanced configuration map and then writes the clone UUID and guest
     * hostname, so these two keys replace any same-named entries coming from advConfigSpec.
     */
    protected List<OptionValue> constructExtraConfigs() throws CPException {
        Map<VcConstants.ExtraConfigKey, String> extraConfigMap = Util.toExtraConfigs(advConfigSpec.configMap);
        extraConfigMap.put(VcConstants.ExtraConfigKey.CP_CLONE_UUID, this.cloneUUID);
        extraConfigMap.put(VcConstants.ExtraConfigKey.GUESTINFO_HOSTNAME, this.computerName);

        return VcUtil.constructExtraConfigs(extraConfigMap);
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        if (logger.isDebugEnabled()) {
            logger.debug("Executing action to create a full clone VM: {}", vmName);
        }

        // Any format other than nativeFormat counts as thin, null included; for example, a null
        // diskFormat gives true.
        boolean isThinProvisioned = diskFormat != VirtualDisk.DeltaDiskFormat.nativeFormat;
        List<OptionValue> extraConfig = constructExtraConfigs();

        // With a null or empty map the instruction is not recomputed, and while it is null no
        // virtual device specs are sent.
        if (nicNetworkMoIdsMap != null && !nicNetworkMoIdsMap.isEmpty()) {
        	// Get VirtualMachine object from vm MOID
            instruction = handleNetworkMultiNic(vcConnection.getVirtualMachineByMoid(sourceVmMoid),
                nicNetworkMoIdsMap, null, null, true);
        }

        // Use folder from execute param
        ExecuteParam param = (ExecuteParam) actionParams;
        String folderMoid = param.getFolderMoid();

        // The snapshot argument is null here, whereas the linked-clone path passes a replica
        // snapshot. All other placement and sizing values come straight from the constructor, and
        // completion goes to CreateFullCloneCallback.
        vcConnection.createClone55(
            vmName, sourceVmMoid, (String)null, folderMoid,
            this.datastoreMoId, this.resourcePoolMoId, this.hostMoId,
            isThinProvisioned, this.diskMoveOptions, this.diskFormat,
            this.grainSizeKb, this.vmProfileId, this.diskProfileId,
            extraConfig,
            this.orideNumCpu, this.orideRamInMB, this.orideCoresPerSocket,
            vcCallback,
            instruction != null ? instruction.vdcSpecs : null, this.customizationSpecName, true);
    }

    /**
     * Stays null until handleVcResult sees a successful task.
     */
    public String getResultCloneVmMoId() {
        return resultCloneMoId;
    }

    @Override
    protected void handleVcResult(VcTaskStatus status,
        Object result,
        RetryOperation retryOperation) {
        if (logger.isDebugEnabled()) {
            logger.debug("Perf:CreateFullCloneAction.Done; vmName= {}", vmName);
        }
        // Retry is cleared whatever the status; only Success records a result, so a failure leaves
        // resultCloneMoId unchanged.
        retryOperation.retry = false;
        if (status == VcTaskStatus.Success) {
            // The result must be a non-empty String moid; anything else fails an assertion instead
            // of being stored.
            Assert.notNull(result, "Full clone VM's moid is null on success");
            Assert.that(result instanceof String, "Unexpected VC result object, expecting String, got: "
                + result.getClass().getName());

            resultCloneMoId = (String)result;
            Assert.that(!StringUtils.isEmpty(resultCloneMoId), "Empty full clone VM's moid");
            logger.info("Full clone created with moid: {}", resultCloneMoId);
        }
    }
}
