/*
 * Reconfigures a VM to remove its PCI passthrough device when that device is a vGPU, and records
 * the vGPU profile so it can be restored later. execute looks the VM up by moid through
 * vcConnection. If the VM has no passthrough device, or has no vGPU profile id, it reports Success
 * to vcCallback without changing the VM. Otherwise it builds one VirtualMachineConfigSpec that
 * both removes the device and adds one extra-config entry with the profile id. That spec goes to
 * reconfigVm along with the same callback, so the task's outcome arrives asynchronously.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualPCIPassthrough;

import java.util.Arrays;

/**
 * Remove passthru device from VM.
 */
public class RemoveVgpuDeviceAction extends VcAction {
    private static final CPLogger logger = new CPLogger(RemoveVgpuDeviceAction.class);

    /**
     * Input for execute, holding only the moid of the VM to reconfigure; the constructor rejects a
     * null moid.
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

    public RemoveVgpuDeviceAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
        super(parentTask, vcConnection, rpMoid);
        this.mSharesNum = 5;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        // A null input, or one that is not this action's ExecuteParam, fails here before VC is
        // contacted.
        Assert.notNull(actionParams, "Null input parameter passed.");
        Assert.that(actionParams instanceof ExecuteParam,
                "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
        ExecuteParam inParam = (ExecuteParam) actionParams;
        Assert.notNull(inParam.getVmMoId(), "NULL VM passed for RemoveVgpuDeviceAction");

        String vmMoid = inParam.getVmMoId();
        CPVirtualMachine vm = this.vcConnection.getVirtualMachineByMoid(vmMoid);
        // A missing VM is thrown as a CPException rather than reported through vcCallback, unlike
        // the no-device cases below.
        if (vm == null) {
            throw new CPException("Failed to retrieve VM. moid = " + vmMoid);
        }

        VirtualPCIPassthrough ptDevice = vm.getPassthruDevice();
        // This check runs before the vGPU check, so a VM with no passthrough device succeeds with
        // a null result even if it has a profile id.
        if (ptDevice == null)
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("VM: " + vmMoid + " does not have passthrough device. No reconfig is needed.");
            }

            this.vcCallback.invoke(VcTaskStatus.Success, null);
            return;
        }

        // A passthrough device with no vGPU profile id is left attached, and the action still
        // reports Success.
        if (vm.getVgpuProfileId()==null){
            if(logger.isDebugEnabled())
            {
                logger.debug("VM: {} does not have vmiop mode device. No reconfig is needed.", vmMoid);
            }

            this.vcCallback.invoke(VcTaskStatus.Success, null);
            return;
        }

        // Update Extraconfig to remember vGPU profile set in master VM.
        OptionValue[] extraConfig = new OptionValue[1];
        // The extra-config entry travels in the same spec as the device removal, so VC applies
        // both changes in one reconfigure task.
        extraConfig[0] = new OptionValue();
        extraConfig[0].setKey(VcConstants.ExtraConfigKey.MASTER_VM_VGPU_PROFILE_ID.toString());
        extraConfig[0].setValue(vm.getVgpuProfileId());

        VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
        // The device object read from the VM is passed back, which tells VC which device to
        // remove.
        spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
        spec.setDevice(ptDevice);

        VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
        reconfigSpec.getDeviceChange().add(spec);
        reconfigSpec.getExtraConfig().addAll(Arrays.asList(extraConfig));

        // Returns without waiting; vcCallback receives the reconfigure task's status later.
        this.vcConnection.reconfigVm(vmMoid, reconfigSpec, this.vcCallback);
    }
}
