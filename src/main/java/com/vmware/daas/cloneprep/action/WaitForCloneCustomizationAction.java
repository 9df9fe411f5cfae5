/*
 * Polls a VM's guest customization state until it matches the requested final state. It stops with
 * an error when the state reports error or the configured timeout passes. The outcome is reported
 * through the inherited VcCompletionCallback rather than by return or exception, and execute
 * blocks its thread, sleeping five seconds between reads.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

import java.util.concurrent.TimeUnit;

/**
 *
 * This action would wait for clone guest customization
 * to finish
 *
 */
public class WaitForCloneCustomizationAction extends VcAction {

    private static final CPLogger logger = new CPLogger(WaitForCloneCustomizationAction.class);

    /**
     * Timeout in seconds, read once from configuration when the action is constructed.
     */
    private final int custTimeout;
    /**
     * Name of the VM property that holds the clone customization state; it is read on every poll.
     */
    private final String custStatePropName;

    /**
     * Input for execute: the VM to poll, a name used only in messages, and the state that ends the
     * wait successfully.
     */
    public static class ExecuteParam implements ActionInParam {

        private String vmMoId;
        private String vmName;

        private VcConstants.GUEST_CUSTOMIZATION_STATE finalCustState;

        public ExecuteParam(String vmMoId, String vmName, VcConstants.GUEST_CUSTOMIZATION_STATE finalCustState) {
            this.vmMoId = vmMoId;
            this.vmName = vmName;
            this.finalCustState = finalCustState;
        }

        public String getVmMoId() {
            return vmMoId;
        }

        public String getVmName() {
            return vmName;
        }

        public VcConstants.GUEST_CUSTOMIZATION_STATE getFinalCustState() {
            return finalCustState;
        }

    }

    public WaitForCloneCustomizationAction(Task parentTask
            , IVcConnection vcConnection
            , String rpMoid) {
        super(parentTask, vcConnection, rpMoid);

        custStatePropName = VcConstants.ExtraConfigKey.GUESTINFO_CLONE_CUSTOMIZE_STATE.getExtraConfigValueProperty();

        TimeSpan tsCust = (TimeSpan) ConfigManager.getProperty(NamedConfigKey.CLONE_CUSTOMIZATION_TIMEOUT);
        custTimeout = tsCust.getSeconds();

        mSharesNum = 120;

        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new WaitForCloneCustomizationAction for Task " + parentTask);
        }
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {

        if (logger.isDebugEnabled()) {
            logger.debug("Executing action " + this);
        }

        Assert.notNull(actionParams, "Null input parameter passed.");
        Assert.that(actionParams instanceof ExecuteParam
                , "ActionInParam is of the wrong type: " +
                          actionParams.getClass().getName()
                        );

        ExecuteParam param = (ExecuteParam) actionParams;
        String vmMoId = param.getVmMoId();
        VcConstants.GUEST_CUSTOMIZATION_STATE finalCustState = param.getFinalCustState();

        Assert.notNull(vmMoId, "Clone MOID is null");
        Assert.notNull(finalCustState, "Final customization state is null");

        // Every CPException raised while waiting is turned into an Error callback. This class does
        // not override handleVcResult, so that callback never retries.
        try {
            String custState = null;
            long custBeginTime = System.currentTimeMillis();

            // Make sure we wait for at most "timeout" period for customization to be done
            while (!finalCustState.name().equals((custState = getCloneCustomizationState(vmMoId)))) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Clone Moid {} VM name [{}] customization state returns: {}"
                                          ,vmMoId, param.getVmName(), custState);
                }
                // If we encounter error then simply report and abort
                if (VcConstants.GUEST_CUSTOMIZATION_STATE.error.name().equals(custState)) {
                    String errMssg = "Clone : " + vmMoId + " [" + param.getVmName() + "]" +
                                              " customization appears to be failed. State = " + custState;
                    logger.error(errMssg);
                    throw new CPException(errMssg);
                }

                long currTime = System.currentTimeMillis();
                // Elapsed time is truncated to whole seconds and must exceed the timeout. Example:
                // with a 600-second timeout, the wait gives up at the first check where 601 or
                // more seconds have passed, up to one sleep interval after that.
                if (TimeUnit.MILLISECONDS.toSeconds(currTime - custBeginTime) > custTimeout) {
                    throw new CPException("After waiting for " + custTimeout + " seconds Clone: "
                                              + param.getVmMoId() + " [" + param.getVmName() + "]" +
                                              " still has not finished customization. Giving up!");
                }

                // Go to sleep for a while
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException e) {
                    logger.warn("Thread interrupted while waiting for clone to complete customization.");
                    // Restores the interrupt flag and stops waiting; the failure is reported
                    // through the callback.
                    Thread.currentThread().interrupt();
                    throw new CPException("Interrupted while waiting for Clone: " + vmMoId
                                              + " [" + param.getVmName() + "] to finish customization.");
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Clone: " + vmMoId + " completed customization successfully.");
            }

            // A Success outcome makes the callback record success and notify the task.
            vcCallback.invoke(VcTaskStatus.Success, null);
        } catch (CPException e) {
            logger.error("Hit an error in waiting for Clone customization", e);
            vcCallback.invoke(VcTaskStatus.Error, e);
        }
    }

    /**
     * Reads the state property of the VM as a String.
     */
    private String getCloneCustomizationState(String vmMoId) throws CPVcSubsystemException,
            CPVcException {
        return vcConnection.getSingleProperty(vmMoId,
                MoType.VIRTUAL_MACHINE,
                custStatePropName,
                String.class);
    }
}
