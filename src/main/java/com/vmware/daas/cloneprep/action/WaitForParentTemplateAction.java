/*
 * Waits for a parent VM to reach a quiesced state and then checks that its guest customization
 * reported success, reporting the outcome through vcCallback. execute polls isParentQuiesced once
 * a second, up to a limit read in the constructor from the quiescing-timeout setting, then reads
 * the parent customize-state property from extraConfig. Subclasses change only how quiescence is
 * detected, by overriding isParentQuiesced. Any CPException in this sequence is caught and
 * reported as Error rather than thrown.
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

public class WaitForParentTemplateAction extends VcAction {
    private static final CPLogger logger = new CPLogger(WaitForParentTemplateAction.class);
    /**
     * Quiescing limit in seconds, used as a count of one-second polls.
     */
    private final int timeout;
    /**
     * extraConfig property path read once after quiescence is reached.
     */
    private final String custStatePropName = new StringBuilder()
            .append("config.extraConfig[\"")
            .append(VcConstants.ExtraConfigKey.GUESTINFO_PARENT_CUSTOMIZE_STATE)
            .append("\"].value").toString();

    /**
     * Carries only the parent VM moid; execute rejects any other ActionInParam type.
     */
    public static class ExecuteParam implements ActionInParam {
        private String mVmMoId;
        public ExecuteParam(String vmMoId) {
             this.mVmMoId = vmMoId;
        }
        public String getVmMoId() {
            return mVmMoId;
        }
    }

    public WaitForParentTemplateAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
        super(parentTask, vcConnection, rpMoid);

        TimeSpan ts = (TimeSpan) ConfigManager.getProperty(NamedConfigKey.PARENT_TEMPLATE_QUIESCING_TIMEOUT);
        this.timeout = ts.getSeconds();
        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new " + WaitForParentTemplateAction.class.getSimpleName() + " for Task " + parentTask);
        }
        this.mSharesNum = 100;
    }

    @Override
    public void execute(final ActionInParam actionParams) throws CPException {
        // These checks sit outside the try block below, so anything they throw is not routed to
        // vcCallback.
        Assert.notNull(actionParams, "Null parameters.");
        Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: "
                                                                        + actionParams.getClass().getName());
        ExecuteParam param = (ExecuteParam) actionParams;
        String vmMoId = param.getVmMoId();

        Assert.notNull(vmMoId, "Null Vm MoId in ActionInParam");

        if (logger.isDebugEnabled()) {
            logger.debug("Executing action " + this);
        }

        try {
            int i = 0;
            // The counter is checked before it is incremented, so with timeout 3 the loop sleeps
            // four times and throws on the fifth failed check.
            while (!isParentQuiesced(vmMoId)) {
                if (i++ > this.timeout) {
                    throw new CPException("After waiting for "
                            + this.timeout
                            + " seconds parent VM: "
                            + vmMoId
                            + " is still not in quiesced state. Giving up!");
                }
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and polling continues; the counter still
                    // bounds the loop.
                    logger.warn("Thread interrupted while waiting for parent vm to quiesced.");
                    Thread.currentThread().interrupt();
                }
            }
            String custState = getParentCustomizationState(vmMoId);
            // Case-sensitive match against success; a null or any other state throws and is
            // reported as Error.
            if (!VcConstants.GUEST_CUSTOMIZATION_STATE.success.name().equals(custState)) {
                logger.error("Parent VM customization was not completed in time or failed: state = " + custState);
                throw new CPException("Parent VM customization was not completed in time or failed: state = "
                        + custState);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Parent VM: " + vmMoId + " completed customization successfully.");
            }
            // Success is reported only after both quiescence and a success customization state.
            vcCallback.invoke(VcTaskStatus.Success, null);
        } catch (CPException e) {
            logger.error("Hit an error in waiting for parent template", e);
            vcCallback.invoke(VcTaskStatus.Error, e);
        }
    }

    private String getParentCustomizationState(String vmMoId)
        throws CPVcSubsystemException, CPVcException {
        String custState = vcConnection.getSingleProperty(vmMoId, MoType.VIRTUAL_MACHINE, custStatePropName, String.class);
        return custState;
    }
    /**
     * Returns whether the parent VM has reached the quiesced state.
     */
    protected boolean isParentQuiesced(String parentVmMoid)
        throws CPException {
        // The base check asks vcConnection whether the parent VM is a template; subclasses may
        // substitute another test.
        return vcConnection.isParentVmTemplate(parentVmMoid);
    }
}
