/*
 * Shared polling logic for actions that wait on an internal VM: it repeatedly reads a guest
 * customization state from a VM property until that state reaches the requested end state, then
 * waits for power-off. Subclasses pass the property path and VM type to the constructor, set
 * custTimeout, powerOffTimeout and vcCallback, and assign vmMoId and vmName before calling
 * waitForInternalVmPostPowerOnOperations. The outcome is reported through vcCallback, while
 * failures during polling are thrown as CPException for the caller to route.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

import java.util.concurrent.TimeUnit;

public abstract class WaitForInternalVmAction extends LargeSharesVcAction {
    private static final CPLogger logger = new CPLogger(WaitForInternalVmAction.class);

    /**
     * Seconds allowed for customization; a subclass sets it, and the loop gives up once the whole
     * elapsed seconds exceed it.
     */
    protected int custTimeout;

    /**
     * Seconds passed to waitForPowerOff; set by the subclass.
     */
    protected int powerOffTimeout;

    /**
     * Only used to label log and error messages.
     */
    protected VcConstants.VM_TYPE vmType;

    //The parent task
    protected final Task parentTask;
    
    //These are set by the subclasses before waiting
    protected String vmMoId;
    protected String vmName;
    /**
     * extraConfig property path supplied by the subclass and read on each poll.
     */
    private final String custStatePropName;

    /**
     * Input for execute in subclasses; carries the moid and display name of the VM to wait on.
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
    
    public WaitForInternalVmAction(Task parentTask, IVcConnection vcConnection, 
                                   String rpMoid, String custStatePropName, 
                                   VcConstants.VM_TYPE vmType) {
        super(parentTask, vcConnection, rpMoid);
        this.custStatePropName = custStatePropName;
        this.vmType = vmType;
        this.parentTask = parentTask;
        Assert.notNull(parentTask, "parentTask is null.");
    }

    /**
     * One vcConnection read of custStatePropName on vmMoId, so vmMoId must already be set.
     */
    protected String getCustomizationState() throws CPVcSubsystemException, CPVcException {
        String custState = 
            vcConnection.getSingleProperty(vmMoId, MoType.VIRTUAL_MACHINE, custStatePropName, String.class);
        return custState;
    }

    protected void waitForInternalVmPostPowerOnOperations(VcConstants.GUEST_CUSTOMIZATION_STATE custEndState) throws CPException {
        // markExecutionStartTime runs before the first poll; the timeout check below compares the
        // current time with startTime.
        markExecutionStartTime();
        String custState = null;
        String vmFriendlyId = vmType.name() + " " + vmMoId + " [" + vmName + "]";
        
        // The end-state match ignores case, but the error check below is case-sensitive; a null
        // state matches neither, so polling continues until the timeout.
        while (!custEndState.name().equalsIgnoreCase(custState = getCustomizationState())) {
            if (logger.isDebugEnabled()) {
                logger.debug(vmFriendlyId + " customization state returns: " + custState);
            }
            if (VcConstants.GUEST_CUSTOMIZATION_STATE.error.name().equals(custState)) {
                String errMssg = vmFriendlyId + " customization failed.";
                logger.error(errMssg);
                throw new CPException(errMssg);
            }

            long currTime = System.currentTimeMillis();
            // Truncates to whole seconds before the strict comparison: with custTimeout 600, 600.9
            // s elapsed still polls again and 601 s throws.
            if (TimeUnit.MILLISECONDS.toSeconds(currTime - startTime) > custTimeout) {
                throw new CPException("After waiting for " + custTimeout + " seconds " + vmFriendlyId + " still has not finished customization. Giving up!");
            }
            
            try {
                // Polls every 5 seconds, so the timeout can be overrun by up to one interval plus
                // the query time.
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException e) {
                logger.warn("Thread interrupted while waiting for " + vmFriendlyId + " to complete customization.");
                // This restores the interrupt flag and stops waiting; the caller reports the failure
                // through the callback.
                Thread.currentThread().interrupt();
                throw new CPException("Interrupted while waiting for " + vmFriendlyId + " to finish customization.");
            }
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug(vmFriendlyId + " completed customization successfully. Checking if this internal vm is powered off.");
        }
        
        // If the VM is already off, the callback gets Success at once; otherwise waitForPowerOff
        // takes the callback and the powerOffTimeout limit.
        if (!vcConnection.isVmPoweredOff(vmMoId)) {
            vcConnection.waitForPowerOff(vmMoId, vcCallback, powerOffTimeout);            
        } else {
            vcCallback.invoke(VcTaskStatus.Success, null);
        }
    }

}
