/*
 * Removes a VM's virtual TPM device through a VC reconfig. execute validates its ExecuteParam and
 * looks the VM up by moid. When no vTPM exists, it completes vcCallback with Success at once.
 * Otherwise it submits a single REMOVE device change through vcConnection.reconfigVm, whose
 * completion arrives through the same callback.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;
import com.solbevo.vim25hic.VirtualDeviceConfigSpec;
import com.solbevo.vim25hic.VirtualDeviceConfigSpecOperation;
import com.solbevo.vim25hic.VirtualMachineConfigSpec;
import com.solbevo.vim25hic.VirtualTPM;

public class RemoveVtpmDeviceAction extends VcAction {
    private static final CPLogger logger = new CPLogger(RemoveVtpmDeviceAction.class);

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
    public RemoveVtpmDeviceAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
        super(parentTask, vcConnection, rpMoid);

        // Same mSharesNum as the other device-removal and UUID reconfig actions.
        mSharesNum = 5;
    }

    /**
     * The Execute class.
     *
     * @param actionParams
     *            action params
     * @throws CPException
     *             cp exception
     */
    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.notNull(actionParams, "Null input parameter passed.");
        // Only RemoveVtpmDeviceAction.ExecuteParam is accepted; the vGPU action's param class of
        // the same simple name fails this check.
        Assert.that(actionParams instanceof ExecuteParam,
            "ActionInParam is of the wrong type: " + actionParams.getClass().getName());

        ExecuteParam inParam = ((ExecuteParam) actionParams);

        Assert.notNull(inParam.getVmMoId(), "NULL VM passed for RemoveVtpmDeviceAction");

        String vmMoid = inParam.getVmMoId();
        // A missing VM raises CPException instead of reporting success.
        CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(vmMoid);
        if (vm == null) {
            throw new CPException("Failed to retrieve VM. moid = " + vmMoid);
        }

        VirtualTPM vTPMDevice = vm.getVtpmDevice();
        // No vTPM means nothing to remove; Success is signalled directly, so the task moves on
        // without a VC task.
        if (vTPMDevice == null) {
        	if (logger.isDebugEnabled()) {
                logger.debug("VM: " + vmMoid + " does not have vTPM device. No reconfig is needed.");
            }
            vcCallback.invoke(VcTaskStatus.Success, null);
            return;
        }

        VirtualDeviceConfigSpec vTPMConfigSpec = new VirtualDeviceConfigSpec();
        // The device object read from the VM is passed back unchanged with the REMOVE operation.
        vTPMConfigSpec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
        vTPMConfigSpec.setDevice(vTPMDevice);

        VirtualMachineConfigSpec vmReconfigSpec = new VirtualMachineConfigSpec();
        vmReconfigSpec.getDeviceChange().add(vTPMConfigSpec);

        vcConnection.reconfigVm(vmMoid, vmReconfigSpec, vcCallback);
    }

    /**
     * Holds the VM moid; null is rejected at construction.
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
