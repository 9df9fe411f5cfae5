/*
 * Reconfigures a VM to drop its PCI passthrough device when the VM also has a vGPU profile. The
 * same reconfig writes extra-config entries that copy the VM's pciPassthru settings under a
 * cloneprep. prefix and record the profile ID under a master-VM key. execute looks the VM up by
 * moid. When there is nothing to remove, it reports Success straight to vcCallback. Otherwise it
 * builds one VirtualMachineConfigSpec and hands it with vcCallback to vcConnection.reconfigVm, so
 * the outcome arrives through that callback. getPCIPassthruParams reads the current passthrough
 * keys through a second VM lookup.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.vcsubsystem.VirtualMachine;
import com.solbevo.daas.cloneprep.workflowengine.Task;
import com.solbevo.vim25hic.OptionValue;
import com.solbevo.vim25hic.VirtualDeviceConfigSpec;
import com.solbevo.vim25hic.VirtualDeviceConfigSpecOperation;
import com.solbevo.vim25hic.VirtualMachineConfigSpec;
import com.solbevo.vim25hic.VirtualPCIPassthrough;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class RemoveVgpuDeviceAction extends VcAction {

    private static final CPLogger LOGGER = new CPLogger(RemoveVgpuDeviceAction.class);

    /**
     * Matches extra-config keys that begin with pciPassthru in any letter case, for example
     * pciPassthru0.present or PCIPASSTHRU1.cfg.
     */
    private static final Pattern PCI_PASSTHRU_MATCHER = Pattern.compile("^pciPassthru.*", Pattern.CASE_INSENSITIVE);

    /**
     * The constructor class.
     *
     * @param parentTask
     *            parent task
     * @param vcConnection
     *            vc connection
     * @param rpMoid
     *            resource pool moid.
     */
    public RemoveVgpuDeviceAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
        super(parentTask, vcConnection, rpMoid);
        // Sets the inherited mSharesNum to 5, the same value as the other reconfig actions here;
        // the revert actions use 40.
        mSharesNum = 5;
    }

    /**
     * Execute.
     *
     * @param actionParams
     *            action params.
     * @throws CPException
     *             cp exception
     */
    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.notNull(actionParams, "Null input parameter passed.");

        // Only RemoveVgpuDeviceAction.ExecuteParam is accepted; any other ActionInParam fails the
        // assertion before the VM is looked up.
        Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: "
            + actionParams.getClass().getName());

        ExecuteParam inParam = ((ExecuteParam) actionParams);

        Assert.notNull(inParam.getVmMoId(), "NULL VM passed for RemoveVgpuDeviceAction");

        String vmMoid = inParam.getVmMoId();
        // The cached CPVirtualMachine supplies both the passthrough device and the vGPU profile
        // ID, and a missing VM is an error rather than a no-op.
        CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(vmMoid);
        if (vm == null) {
            throw new CPException("Failed to retrieve VM. moid = " + vmMoid);
        }

        VirtualPCIPassthrough ptDevice = vm.getPassthruDevice();
        // With no passthrough device the callback is completed directly with Success, so the
        // caller sees the same outcome as after a reconfig even though no VC task runs.
        if (ptDevice == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("VM: {} does not have passthrough device. No reconfig is needed.", vmMoid);
            }
            vcCallback.invoke(VcTaskStatus.Success, null);
            return;
        }

        // A passthrough device without a vGPU profile ID is left in place; both checks must pass
        // before anything is removed.
        if (vm.getVgpuProfileId() == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("VM: {} does not have vmiop mode device. No reconfig is needed.", vmMoid);
            }
            vcCallback.invoke(VcTaskStatus.Success, null);
            return;
        }

        // Records the profile ID read from the VM under the master-VM key, written in the same
        // reconfig that removes the device.
        OptionValue extraConfigvGPUMasterProfileID = new OptionValue();
        extraConfigvGPUMasterProfileID.setKey(VcConstants.ExtraConfigKey.MASTER_VM_VGPU_PROFILE_ID.toString());
        extraConfigvGPUMasterProfileID.setValue(vm.getVgpuProfileId());

        VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
        spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
        spec.setDevice(ptDevice);

        VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
        // The device REMOVE and all extra-config entries go into a single spec, so VC applies them
        // as one reconfig task.
        reconfigSpec.getDeviceChange().add(spec);
        // The returned list is built fresh by getPCIPassthruParams, so appending the profile entry
        // here does not alter the VM's own extra-config list.
        List<OptionValue> extraConfigList = getPCIPassthruParams(inParam);
        extraConfigList.add(extraConfigvGPUMasterProfileID);
        reconfigSpec.getExtraConfig().addAll(extraConfigList);

        // Completion or failure of the VC task is reported later through vcCallback.
        vcConnection.reconfigVm(vmMoid, reconfigSpec, vcCallback);
    }

    /**
     * Get the parameters for 'pciPassthru' together with their current value.
     *
     * @param actionParams
     *            execute param.
     * @return list of option value.
     * @throws CPException
     *             cp exception
     */

    private List<OptionValue> getPCIPassthruParams(RemoveVgpuDeviceAction.ExecuteParam actionParams)
        throws CPException {
        String vmMoid = actionParams.getVmMoId();

        // A separate VirtualMachine lookup is used here because it provides
        // getMatchedExtraConfigList; a missing VM again raises CPException.
        VirtualMachine vm = vcConnection.getVirtualMachine(vmMoid);
        if (vm == null) {
            throw new CPException(String.format("Failed to retrieve VM by moid %s", vmMoid));
        }

        List<OptionValue> extraConfig = vm.getMatchedExtraConfigList(PCI_PASSTHRU_MATCHER);
        List<OptionValue> extraConfigBackup = new ArrayList<OptionValue>();

        // Created only when debug logging is on; every later use checks isDebugEnabled again, so a
        // null builder is never appended to.
        StringBuilder builderWriteOptionValues = null;

        if (LOGGER.isDebugEnabled()) {
            builderWriteOptionValues = new StringBuilder();
        }

        for (OptionValue extraConfigVal : extraConfig) {
            OptionValue optVal = new OptionValue();
            String key = extraConfigVal.getKey();
            // Each key is copied under a cloneprep. prefix with its value unchanged, e.g.
            // pciPassthru0.present=TRUE becomes cloneprep.pciPassthru0.present=TRUE, so the
            // original keys are left as they are.
            key = String.format("cloneprep.%s", key);
            optVal.setKey(key);
            optVal.setValue(extraConfigVal.getValue());

            if (LOGGER.isDebugEnabled()) {
                builderWriteOptionValues.append(optVal.getKey()).append('=').append((Object) optVal.getValue()).append(";");
            }
            extraConfigBackup.add(optVal);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Applying PCIPassthru: {}", builderWriteOptionValues);
        }

        // Empty when the VM has no matching keys; execute then writes only the profile ID entry.
        return extraConfigBackup;
    }

    /**
     * Carries the VM moid; the constructor rejects null, so getVmMoId never returns null.
     */
    public static class ExecuteParam implements ActionInParam {
        private final String vmMoid;

        public ExecuteParam(String vmMoid) {
            Assert.notNull(vmMoid, "NULL vm moid passed.");

            this.vmMoid = vmMoid;
        }

        public String getVmMoId() {
            return vmMoid;
        }

    }
}
