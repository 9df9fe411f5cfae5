package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

/**
 * Waits for replica like vm to finish guest customization and shut down.
 *
 */
public class WaitForReplicaVmAction extends WaitForInternalVmAction {
    private static final CPLogger logger = new CPLogger(WaitForReplicaVmAction.class);
    
    /**
     * Property path handed to the base class as the state to watch: the value of the VM's
     * extraConfig entry under the replica customize-state key.
     */
    private static final String replicaCustStatePropName = 
        "config.extraConfig[\"" + VcConstants.ExtraConfigKey.GUESTINFO_REPLICA_CUSTOMIZE_STATE + "\"].value";
    
    protected VcConstants.GUEST_CUSTOMIZATION_STATE custEndState;
    
    /** 
     * Create a new WaitForReplicaVmAction.
     *
     * @param parentTask        The Task the action is part of.
     * @param vcConnection      The vCenter connection to use for the action.
     * @param rpMoid            The resource pool MoID.
     * @param customizeEndState The Guest Customization end state to wait for.
     */
    public WaitForReplicaVmAction(Task parentTask, 
                                  IVcConnection vcConnection, 
                                  String rpMoid,
                                  VcConstants.GUEST_CUSTOMIZATION_STATE customizeEndState) {
        super(parentTask, vcConnection, rpMoid, replicaCustStatePropName, 
              VcConstants.VM_TYPE.Replica);
        this.custEndState         = customizeEndState;
        TimeSpan tsCust           = (TimeSpan) 
            ConfigManager.getProperty(NamedConfigKey.REPLICA_VM_CUSTOMIZATION_TIMEOUT);
        // The timeouts come from config as TimeSpan and are stored in seconds; powerOffTimeout is
        // also quoted in the timed-out error message.
        this.custTimeout          = tsCust.getSeconds();
        TimeSpan tsPowerOff       = (TimeSpan) 
            ConfigManager.getProperty(NamedConfigKey.REPLICA_VM_POWER_OFF_TIMEOUT);
        this.powerOffTimeout      = tsPowerOff.getSeconds();
        this.mSharesNum           = 240;
        // Set here, not in execute, so the error path in execute always has a callback to report
        // through.
        this.vcCallback           = new WaitForReplicaVmCallback(this);
        
        // Trace messages to make it easier to follow test logs
        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new WaitForReplicaVmAction for Task " + parentTask);
        }
    }
    
    @Override
    public void execute(ActionInParam actionParams)
            throws CPException {
        // Trace messages to make it easier to follow test logs
        if (logger.isDebugEnabled()) {
            logger.debug("Executing action " + this);
        }

        // Extract data
        Assert.notNull(actionParams, "Null input parameter passed.");
        Assert.that(actionParams instanceof ExecuteParam,
                    "ActionInParam is of the wrong type: "
                    + actionParams.getClass().getName());
        
        // Call wait for replica vm to be ready based on VM Moid passed in
        ExecuteParam param = (ExecuteParam) actionParams;
        // Kept in fields because the inner callback reads them for its log and error text; only
        // the MoID is required, so a null name shows as "null".
        this.vmMoId        = param.getVmMoId();
        this.vmName        = param.getVmName();
        Assert.notNull(vmMoId, "replica vm moid is null");
        try {
            // Setup failures are reported through the callback as Error instead of thrown, so the
            // Task sees one completion path.
            waitForInternalVmPostPowerOnOperations(custEndState);
            
        } catch (CPException e) {
            // we hit an error while trying to do the above wait operations.
            // so simply invoke the callback with error. The Task that called
            // this action should be able to handle the error(like cancel the Task).
            vcCallback.invoke(VcTaskStatus.Error, e);
        }
    }
    
    /**
     * Callback to use for WaitForReplicaVmAction. This is used whenever the
     * CustomizationStatus for the vm has changed to the desired state.
     *
     */
    public class WaitForReplicaVmCallback extends VcCompletionCallback {
        
        /** 
         * Create a new WaitForReplicaVmCallback.
         * 
         * @param action  The corresponding Action. 
         */
        public WaitForReplicaVmCallback(VcAction action) {
            super(action);
        }
    
        // CSOFF: RedundantModifier
        @Override
        public void invoke(VcTaskStatus taskStatus, Object result) {
            // CSON: RedundantModifier
            if (taskStatus == VcTaskStatus.Success) {
                logger.debug("Replica " + vmMoId + " shut down successfully.");
                // The result is dropped on success; the Task only receives the status.
                super.invoke(VcTaskStatus.Success, null);
                
            } else {
                // A timeout is turned into a CPException naming the VM; any other non-success
                // result is passed on unchanged.
                if (taskStatus == VcTaskStatus.TimedOut) {
                    result = new CPException(
                        "After waiting for " + powerOffTimeout + " seconds replica "
                        + vmMoId + " [" + vmName
                        + "] is still not powered off. Giving up!");
                }
                logger.error("Hit an error in waiting for replica vm", new Object[] {result});
                // Every non-success status, TimedOut included, reaches the Task as Error.
                super.invoke(VcTaskStatus.Error, result);
            }
        }
    }
}
