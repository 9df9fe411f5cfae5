/*
 * Resets one clone VM through the provider, with an optional power-state check first. With
 * checkPowerState set, execute reads VmInfo from an ExecuteParam and refuses to reset a VM that is
 * known to be off, reporting an Error through providerCallback. Otherwise resetVM receives the
 * power spec, the clone index and the callback, and reports the outcome itself.
 */
package com.vmware.daas.cloneprep.action.cpe;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

public class ResetVmAction extends CpeAction {
    private final static CPLogger logger = new CPLogger(ResetVmAction.class);
    final ClonePowerSpec powerSpec;
    final int cloneIndex;
    /**
     * When false, actionParams is ignored and resetVM is called whatever the VM's power state.
     */
    private final boolean checkPowerState;

    /**
     * Same shape as the PowerOffVmAction parameter but a separate type, so only a
     * ResetVmAction.ExecuteParam passes the instanceof check in this execute.
     */
    public static class ExecuteParam implements ActionInParam {
        private final VmInfo vmInfo;

        public ExecuteParam(VmInfo vmInfo) {
            this.vmInfo = vmInfo;
        }

        public VmInfo getVmInfo() {
            return vmInfo;
        }
    }

    public ResetVmAction(Task parentTask, IProviderConnection providerConnection,
                         ClonePowerSpec powerSpec, int cloneIndex, boolean checkPowerState) {
        super(parentTask, providerConnection);
        this.powerSpec = powerSpec;
        this.cloneIndex = cloneIndex;
        logger.debug("Creating a new ResetVmAction for Task {}", parentTask);
        this.checkPowerState = checkPowerState;
        mSharesNum = cpeActionShares.getResetVmShares();
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.that(this.getResult() != TaskStateDo.CompletionResult.Canceled,
                "Executing a canceled action.");
        logger.debug("Executing action {}", this);
        if (checkPowerState) {
            VmInfo vmInfo = null;
            if (actionParams instanceof ExecuteParam param) {
                vmInfo = param.getVmInfo();
            } else {
                Assert.fail("Invalid ActionInParam for Reset: " + actionParams);
            }
            // Unlike power-off, a known OFF state is a failure here rather than a success. A null
            // VmInfo or any other state still goes on to resetVM.
            if (vmInfo != null && VmInfo.PowerState.OFF.equals(vmInfo.powerState)) {
                logger.error("VM: {} is powered off. Cannot reset VM.", vmInfo.name);
                providerCallback.onFailure(ProviderTaskStatus.Error,
                        new CPException("Cannot reset a powered off VM."));
                return;
            }
        }
        providerConnection.resetVM(powerSpec, cloneIndex, providerCallback);
    }
}
