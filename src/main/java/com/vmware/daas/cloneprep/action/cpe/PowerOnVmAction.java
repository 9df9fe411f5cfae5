/*
 * Powers on one clone VM through the provider connection as a workflow action. The constructor
 * fixes the power spec, the clone index and whether execute first checks the VM's state. execute
 * then either reports success straight to providerCallback, when the VmInfo passed in shows the VM
 * already ON, or hands the power-on request and that same callback to providerConnection.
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
import com.vmware.daas.cloneprep.workflowengine.Task;

public class PowerOnVmAction extends CpeAction {

    private final static CPLogger logger = new CPLogger(PowerOnVmAction.class);

    final ClonePowerSpec powerSpec;
    final int cloneIndex;
    private final boolean checkPowerState;

    public static class ExecuteParam implements ActionInParam {
        private final VmInfo vmInfo;

        public ExecuteParam(VmInfo vmInfo) {
            this.vmInfo = vmInfo;
        }

        public VmInfo getVmInfo() {
            return vmInfo;
        }
    }

    public PowerOnVmAction(Task parentTask, IProviderConnection providerConnection,
                           ClonePowerSpec powerSpec, int cloneIndex, boolean checkPowerState) {
        super(parentTask, providerConnection);
        this.powerSpec = powerSpec;
        this.cloneIndex = cloneIndex;
        logger.debug("Creating a new PowerOnVmAction for Task {}", parentTask);
        // The action's share weight is taken from the power-on share setting rather than passed in
        // by the caller.
        mSharesNum = cpeActionShares.getPowerOnVmShares();
        this.checkPowerState = checkPowerState;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        // Running an action that is already marked Canceled is treated as a programming error and
        // is not silently skipped.
        Assert.that(this.getResult() != TaskStateDo.CompletionResult.Canceled,
            "Executing a canceled action.");
        logger.debug("Executing action {}", this);
        if (checkPowerState) {
            VmInfo vmInfo = null;
            // With checkPowerState set, the parameter must be an ExecuteParam; any other type,
            // including null, goes to Assert.fail.
            if (actionParams instanceof ExecuteParam param) {
                vmInfo = param.getVmInfo();
            } else {
                Assert.fail("Invalid ActionInParam for PowerOn: " + actionParams);
            }
            // A null VmInfo, or any state other than ON, falls through to a real power-on call, so
            // missing information never skips the request.
            if (vmInfo != null && VmInfo.PowerState.ON.equals(vmInfo.powerState)) {
                logger.debug("VM: {} is already powered on.", vmInfo.name);
                providerCallback.onSuccess();
                return;
            }
        }
        providerConnection.powerOnVM(powerSpec, cloneIndex, providerCallback);
    }
}
