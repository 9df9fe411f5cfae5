/*
 * Waits for a given VM to power off and reports the outcome through a callback that adds a timeout
 * message. The caller supplies the VM type, the timeout in seconds and the share count at
 * construction. execute reads the moid and name from its ExecuteParam, then either reports Success
 * at once when the VM is already off or hands vcCallback and the timeout to
 * vcConnection.waitForPowerOff. WaitForPowerOffVmCallback reads vmType, vmMoId, vmName and
 * powerOffTimeout from the enclosing action, so execute must set the moid and name before any
 * callback can fire.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

/**
 * 
 * This action waits for a VM to power off.
 * 
 */
public class WaitForPowerOffVmAction extends VcAction {
    private static final CPLogger logger = new CPLogger(WaitForPowerOffVmAction.class);

    /**
     * Set by execute; read by the callback's messages.
     */
    protected String vmMoId;
    protected String vmName;
    protected final VcConstants.VM_TYPE vmType;
    protected final Task parentTask;
    /**
     * Seconds passed to waitForPowerOff and quoted in the timeout message.
     */
    protected final int powerOffTimeout;

    /**
     * Input for execute: the moid must be non-null, and the name is used only in messages.
     */
    public static class ExecuteParam implements ActionInParam {
        private String vmMoId;
        private String vmName;
        
        public ExecuteParam(String vmMoId, String vmName) {
             this.vmMoId = vmMoId;
             this.vmName = vmName;
        }

        public String getVmMoId() {
            return vmMoId;
        }
        
        public String getVmName() {
            return vmName;
        }
    }

    /*
     * Inner class WaitForPowerOffVmCallback
     */
    public class WaitForPowerOffVmCallback extends VcAction.VcCompletionCallback {
        public WaitForPowerOffVmCallback(VcAction action) {
            super(action);
        }

        /**
         * Forwards the status unchanged to the base callback, including TimedOut. Only for
         * TimedOut is the result rewritten, discarding the incoming one; Error and other statuses
         * keep their result and are logged, with the result shown only at debug level.
         */
        @Override
        public void invoke(VcTaskStatus status, Object result) {
            if (status == VcTaskStatus.Success) {
                logger.debug("{} {} shut down successfully.", vmType.name(), vmMoId);
            } else if (status == VcTaskStatus.TimedOut) {
                result = new CPException("After waiting for " + 
                                            powerOffTimeout + 
                                            " seconds " + 
                                            vmType.name() + 
                                            " " +
                                            vmMoId + 
                                            " " + 
                                            vmName + 
                                            " is still not powered off. Giving up!");
            } else {
                logger.error("Hit an error in waiting for {} {} {} to power off.",vmType.name(), vmMoId, vmName);
                logger.debug("Hit an error in waiting for {} {} {} {} to power off.",vmType.name(), vmMoId, vmName, result);
            }
            super.invoke(status, result);
        }
    }
    
    /**
     * 
     * @param parentTask
     * Parent task object.
     * @param vcConnection
     * VC connection subsystem.
     * @param Moid
     * Moid passed on to the base action.
     * @param vmType
     * One of the items in VcConstants.VM_TYPE
     * @param powerOffTimeoutInSec
     * Seconds to wait for the VM to power off.
     * @param actionShares
     * Number of shares this task shares among other actions contending with this one.
     */
    public WaitForPowerOffVmAction(Task parentTask, 
                                   IVcConnection vcConnection, 
                                   String Moid,
                                   VcConstants.VM_TYPE vmType, 
                                   int powerOffTimeoutInSec,
                                   int actionShares) {
        super(parentTask, vcConnection, Moid);
        this.parentTask = parentTask;
        Assert.notNull(parentTask, "parentTask is null.");

        this.vmType = vmType;
        this.mSharesNum = actionShares;
        powerOffTimeout = powerOffTimeoutInSec;
        // Installs the callback before execute so both the direct Success call and the
        // asynchronous wait use the timeout-aware handling.
        this.vcCallback = new WaitForPowerOffVmCallback(this);

        logger.debug("Creating a new WaitForPowerOffVmAction for Task {}", parentTask);
    }

    /**
     * This method checks VM's current state to figure out if it is already powered off, else
     * waits for it to power off.
     */
    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        
        Assert.notNull(actionParams, "Null input parameter passed.");
        Assert.that(actionParams instanceof WaitForPowerOffVmAction.ExecuteParam, 
                    "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
        
        WaitForPowerOffVmAction.ExecuteParam param = 
                        (WaitForPowerOffVmAction.ExecuteParam) actionParams;

        vmMoId = param.getVmMoId();
        vmName = param.getVmName();
        Assert.notNull(vmMoId, "vm moid is null");

        logger.debug("Executing WaitForPowerOffVmAction for {} {}", vmType.name(), vmMoId);

        try {
            // A CPException from the power-state check or from starting the wait is reported as
            // Error instead of being thrown.
            if (!vcConnection.isVmPoweredOff(vmMoId)) {
                vcConnection.waitForPowerOff(vmMoId, vcCallback, powerOffTimeout);
            } else {
                vcCallback.invoke(VcTaskStatus.Success, null);
            }
        } catch (CPException e) {
            vcCallback.invoke(VcTaskStatus.Error, e);
        }
    }
    
}
