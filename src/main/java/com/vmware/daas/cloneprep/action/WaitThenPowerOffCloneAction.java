package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcObjectNotFoundException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcTaskTimedOutException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

import org.apache.commons.lang3.StringUtils;

/**
 * Waits certain amount of time for the clone to finish the work and powers it off.
 * 
 */
public class WaitThenPowerOffCloneAction extends VcAction {
    
    private static final CPLogger logger = new CPLogger(WaitThenPowerOffCloneAction.class);
    
    /**
     * Default timeout in minute for clone to finish power-off.
     */
    public static final int DEFAULT_WAIT_TIME_IN_MIN = 2;
    
    /**
     *  Extra time (in minutes) to adjust the default timeout for waiting for clone VM
     *  to finish rebooting & initialize.
     */
    public static final int EXTRA_REBOOT_WAIT_TIME_IN_MIN = 5;
    
    /**
     * Clone MoID.
     */
    private String vmMoid;
    
    /**
     * Clone VM name.
     */
    private String vmName;
    
    /**
     * Clone VM.
     */
    private CPVirtualMachine vm;
    
    private String vgpuProfileID;
    
    /**
     * WaitTimeoutInMin (in minutes) -- time to wait for the clone to power off,
     * default is 2 min.
     */
    private int waitTimeoutInMin;

    /**
     * Indicate whether we are doing delete workflow.
     * 
     * When power off fails with exception ManagedObjectNotFound, we consider 
     * it's actually success for delete workflow.
     */
    private boolean isDelete;

    /**
     * If vgpu based, specifies if we are running this action on a fastRefresh clone;
     * during fast refresh the vgpu slots are not committed on power off.
     */
    private boolean isFastRefresh;

    /**
     * To provide the parameter object for this Action.
     */
    public static class ExecuteParam implements ActionInParam {
        private String vmMoId;
        private String vmName;
        
        /**
         * Constructor with vm MoId and vm Name as input variables.
         * 
         * @param vmMoId the vm Moid.
         * @param vmName the vm Name.
         */
        public ExecuteParam(String vmMoId, String vmName) {
            this.vmMoId = vmMoId;
            this.vmName = vmName;
        }
        
        public String getVmMoId() {
            return this.vmMoId;
        }
        
        public String getVmName() {
            return this.vmName;
        }
        
    }
    
    /**
     * Class for WaitThenPowerOffCloneAction's callback.
     */
    public class WaitThenPowerOffCloneCallback extends VcCompletionCallback {
        
        /**
         * In seconds; used both for the wait after a failed hard power-off and in the give-up
         * message.
         */
        long hardPowerOffTimeout = 60;
        /**
         * This one callback receives several results in turn: the first wait, the hard power-off
         * task, then the second wait. These flags track the stage and are never reset.
         */
        boolean doHardPowerOff;
        boolean processHardPowerOffCb;
        
        /** 
         * Create a new WaitThenPowerOffCloneCallback.
         * 
         * @param action   The corresponding Action. 
         */
        public WaitThenPowerOffCloneCallback(VcAction action) {
            super(action);
        }
        
        // CSOFF: RedundantModifier
        @Override
        public void invoke(VcTaskStatus taskStatus, Object result) {
        // CSON: RedundantModifier
            try {
                // Checking the VM state covers a wait or power-off that reported failure although
                // the VM did end up off. An exception from this check is handled by the catch
                // below.
                if (taskStatus == VcTaskStatus.Success || 
                    vcConnection.isVmPoweredOff(vmMoid)) {
    
                    logger.info("Clone {} is powered off.", vmMoid);
                    
                    // We came here because either the ShutdownGuest worked,
                    // or VM no longer needed to be waited for power off.
                    handleVgpuPoweroffCallback(VcTaskStatus.Success);
                    super.invoke(VcTaskStatus.Success, null);
    
                } else {
                    // We need to wait for all above workflows to be done and wait for the
                    // clone to power off. But if VM is still not powered off, perform hard 
                    // power off and then wait for power off.
    
                    if (!doHardPowerOff) {
                        // Seconds are minutes times 60, e.g. the default 2 minutes gives 120
                        // seconds.
                        logger.warn("After waiting for {} seconds clone {} is "
                                + "still not powered off. Perform hard power "
                                + "off!", waitTimeoutInMin * 60, vmMoid);
    
                        // The power-off result comes back through this same callback. The flag is
                        // set only after the call returns, so if the call throws, the catch below
                        // reports the error instead.
                        vcConnection.powerOff(vmMoid, vcCallback);
                        doHardPowerOff = true;
                        return;
                    }
    
                    // Only the first failure after the hard power-off is examined. These faults
                    // mean the power-off may still be running, so wait up to hardPowerOffTimeout.
                    // A second failure falls through to giving up.
                    if (!processHardPowerOffCb && result instanceof CPVcSubsystemException) {
                        processHardPowerOffCb = true;
                        
                        CPVcSubsystemException e = (CPVcSubsystemException) result;
                        if (e.isInvalidState() || e.isTaskInProgressFault()
                                || e.isSystemErrorFault() || e.isVmConfigFault()
                                || e.isInvalidArgumentFault()) {
                            logger.info("PowerOff failed for clone {} with error {}: {}. "
                                    + "Will wait for clone to power off.", vmMoid, e.getVcFault().getClass()
                                    .getName(), e.getMessage());
                            // Hard power off might be still in process
                            vcConnection.waitForPowerOff(vmMoid, vcCallback, hardPowerOffTimeout);
                            return;
                        }
                    }
    
                    String errStr = "Clone " + vmMoid + " [" + vmName
                            + "] still not in power-off state after "
                            + hardPowerOffTimeout + " seconds. Giving Up.";
                    // Only a timeout is wrapped with the descriptive message; other failure
                    // results are passed on as they are.
                    if (taskStatus == VcTaskStatus.TimedOut && result instanceof CPVcTaskTimedOutException) {
                        result = new CPException(errStr, (CPVcTaskTimedOutException) result);
                    }
                    logger.error(errStr);
                    super.invoke(VcTaskStatus.Error, result);
                }
            } catch (Exception e) {
                // In the delete workflow a VM that no longer exists counts as powered off.
                if (e instanceof CPVcObjectNotFoundException && isDelete) {
                    logger.info("Getting ObjectNotFound exception  while powering "
                            + "off clone {} but since this is delete workflow treat "
                            + "it as success.", vmMoid);
                    super.invoke(VcTaskStatus.Success, null);
                } else {
                    logger.warn("Exception encountered during callback handling", e);
                    super.invoke(VcTaskStatus.Error, e);
                }
            }
        }
        
        private void handleVgpuPoweroffCallback(VcTaskStatus taskStatus) {
            // A blank profile means the VM has no vGPU, and fast refresh clones do not commit
            // slots on power-off.
            if (taskStatus == VcTaskStatus.Success
                    && StringUtils.isNotBlank(vgpuProfileID) && !isFastRefresh) {
                // vm is set in execute, so this relies on execute having run before the callback
                // fires.
                vcConnection.commitVGpuSlotsForPowerOff(vm.getHost(), vmMoid, vgpuProfileID);
            }
        }
    }
    
    /**
     * Create a new Action to power off the clone after 2 min. wait.
     *
     * @param parentTask   The Task the action is part of.
     * @param vcConnection The vCenter connection to use for the action.
     * @param rpMoid       The resource pool MoID.
     */
    public WaitThenPowerOffCloneAction(Task parentTask, 
                                       IVcConnection vcConnection, 
                                       String rpMoid) {
        // Defaults: not a delete, wait 2 minutes, not a fast refresh.
        this(parentTask, vcConnection, rpMoid, false, DEFAULT_WAIT_TIME_IN_MIN, false);
    }
    
    /**
     * Create a new Action with the handling for Delete workflow specified.
     *
     * @param parentTask   The Task the action is part of.
     * @param vcConnection The vCenter connection to use for the action.
     * @param rpMoid       The resource pool MoID.
     * @param isDelete     Indicate whether it's delete workflow.
     */
    public WaitThenPowerOffCloneAction(Task parentTask, 
                                       IVcConnection vcConnection, 
                                       String rpMoid,
                                       boolean isDelete) {
        this(parentTask, vcConnection, rpMoid, isDelete, DEFAULT_WAIT_TIME_IN_MIN, false);
    }
    
    /**
     * Create a new Action with the delete workflow specified and specify the
     * time out.
     *
     * @param parentTask   The Task the action is part of.
     * @param vcConnection The vCenter connection to use for the action.
     * @param rpMoid       The resource pool MoID.
     * @param isDelete     Indicate whether it's delete workflow.
     * @param waitTimeoutInMin   WaitTimeout (in minutes) -- time to wait for
     *                           the clone to power off.
     */
    public WaitThenPowerOffCloneAction(Task parentTask, 
                                       IVcConnection vcConnection, 
                                       String rpMoid,
                                       boolean isDelete,
                                       int waitTimeoutInMin) {
        this(parentTask, vcConnection, rpMoid, isDelete, waitTimeoutInMin, false);
    }
    
    /**
     * Create a new Action with the delete workflow specified and specify the
     * time out.
     *
     * @param parentTask   The Task the action is part of.
     * @param vcConnection The vCenter connection to use for the action.
     * @param rpMoid       The resource pool MoID.
     * @param isDelete     Indicate whether it's delete workflow.
     * @param waitTimeoutInMin   WaitTimeout (in minutes) -- time to wait for 
     *                           the clone to power off.
     * @param isFastRefresh Indicate whether it is fast refresh action
     */
    public WaitThenPowerOffCloneAction(Task parentTask, 
                                       IVcConnection vcConnection, 
                                       String rpMoid,
                                       boolean isDelete,
				                       int waitTimeoutInMin,
                                       boolean isFastRefresh) {
        super(parentTask, vcConnection, rpMoid);
        this.isDelete         = isDelete;
        this.waitTimeoutInMin = waitTimeoutInMin;
        this.vcCallback       = new WaitThenPowerOffCloneCallback(this);
        this.mSharesNum       = 50;
        this.isFastRefresh    = isFastRefresh;
        
        // Trace messages to make it easier to follow test logs
        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new WaitThenPowerOffClone for Task " + parentTask);
        } 
    }
    
    @Override
    public void execute(ActionInParam actionParams)
            throws CPException {
        // Trace messages to make it easier to follow test logs
        if (logger.isDebugEnabled()) {
            logger.debug("Executing action " + this);
        }
        
        // Extract data from the input parameters
        Assert.notNull(actionParams, "Null input parameter passed.");
        Assert.that(actionParams instanceof ExecuteParam,
                    "ActionInParam is of the wrong type: "
                    + actionParams.getClass().getName());
        
        ExecuteParam param = (ExecuteParam) actionParams;
        
        this.vmMoid = param.getVmMoId();
        this.vmName = param.getVmName();
        Assert.notNull(vmMoid, "Null vm moid passed.");
        
        // This lookup is outside the try, so an exception from it leaves execute instead of
        // reaching the callback.
        this.vm = vcConnection.getVirtualMachineByMoid(vmMoid);
        Assert.notNull(vm, "VM not found: " + vmMoid);
        
        // Captured here because the callback needs it to decide whether to commit vGPU slots.
        vgpuProfileID  = vm.getVgpuProfileId();
                
        try {
            // An already powered-off VM completes at once with Success, so vGPU slots are still
            // committed without any wait.
            if (!vcConnection.isVmPoweredOff(vmMoid)) {
                vcConnection.waitForPowerOff(vmMoid, vcCallback, 
                        waitTimeoutInMin * 60);
            } else {
                vcCallback.invoke(VcTaskStatus.Success, null);
            }
        } catch (CPException e) {
            // Same rule as the callback: in the delete workflow a missing VM is success.
            if (e instanceof CPVcObjectNotFoundException && isDelete) {
                String msg = "Getting ObjectNotFound exception while ShutdownVmAction, "
                        + "for vm: " + vmMoid + " [" + vmName + "]"
                        + " but since this is delete workflow treat it as success.";
                logger.info(msg);
                vcCallback.invoke(VcTaskStatus.Success, null);
            } else {
                // we hit an error while trying to do the above wait operations.
                // so simply invoke the callback with error. The Task that called
                // this action should be able to handle the error(like cancel the Task).
                logger.error("Hit an error in waiting for clone to shut down", e);
                // Failures are reported through the callback so the Task sees one completion path.
                vcCallback.invoke(VcTaskStatus.Error, e);
            }
        }
    }
}
