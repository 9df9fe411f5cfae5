/*
 * Reboots the guest of a virtual machine that is identified by its MOID. execute checks its
 * ExecuteParam and refuses a powered-off VM by throwing a CPException with INVALID_STATE. It then
 * asks the vCenter connection to reboot the guest. After that it reports success on the inherited
 * completion callback itself, as soon as the reboot request returns, instead of handing the
 * callback to a vCenter task.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.service.Fault;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

import org.apache.commons.lang3.StringUtils;

public class RebootVmAction extends VcAction {
     public static class ExecuteParam implements ActionInParam {
        private final String moid;
        private final String vmName;

        public ExecuteParam(String vmMoId, String vmName) {
            // Only the MOID is required; vmName may be null and is used only in the powered-off
            // error message.
            Assert.that(StringUtils.isNotEmpty(vmMoId), "vmMoId should not be null!");
            this.moid = vmMoId;
            this.vmName = vmName;
        }

        public String getVmMoId() {
            return moid;
        }

        public String getVmName() {
            return vmName;
        }
    }

    private static final CPLogger logger = new CPLogger(RebootVmAction.class);

    // MOID of the virtual machine being rebooted.
    private String vmMoid;

	public RebootVmAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
		super(parentTask, vcConnection, rpMoid);
		this.mSharesNum = 10;
		logger.debug("Creating a new RebootVmAction for Task {}", parentTask);
    }

 
	/*
	 * Reboot the virtual machine.
	 */
    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        // An action whose result is already Canceled must not run, so this fails before any
        // vCenter call is made.
        Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");

        Assert.notNull(actionParams, "Null parameter passed.");
        Assert.that(actionParams instanceof ExecuteParam, "actionParams is of the wrong type: " + actionParams.getClass().getName());
        ExecuteParam param = (ExecuteParam)actionParams;
        Assert.that(StringUtils.isNotEmpty(param.getVmMoId()), "Set VM Id before calling this method.");
        vmMoid = param.getVmMoId();
        // The returned VM is not used; the lookup runs before the power-state check.
        vcConnection.getVirtualMachineByMoid(vmMoid);
        if (vcConnection.isVmPoweredOff(vmMoid)) {
            throw new CPException("Not rebooting VM: " + vmMoid + " [" + param.getVmName() + "] as it is in powered off state.", Fault.FaultType.INVALID_STATE);
        }
        logger.debug("About to reboot VM: {}", vmMoid);
        vcConnection.rebootGuest(vmMoid);
        // Success means the reboot request was issued. This action passes no callback to a vCenter
        // task as the reconfig actions do, so it does not wait for the guest to come back up.
        vcCallback.invoke(VcTaskStatus.Success, null);
    }

}
