/*
 * Waits for an internal template VM to finish guest customization and then power off, and turns
 * failures into errors that carry the guest agent's own error description. The constructor reads
 * both timeouts from ConfigManager and installs WaitForInternalTemplateCallback as vcCallback.
 * execute records the VM moid and name, then hands off to the inherited polling loop, which ends
 * by calling vcCallback either directly or through vcConnection.waitForPowerOff. On any
 * non-success status the callback re-reads the customization state and, if it is not success, asks
 * getAgentStatus for the agent's error description to put in the reported error.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPAgentCustomizationException;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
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
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ObjectContent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This action waits for an internal template to finish customization and power off.
 */
public class WaitForInternalTemplateAction extends WaitForInternalVmAction {
    private static final CPLogger logger = new CPLogger(WaitForInternalTemplateAction.class);

    /**
     * Static, unlike the three error-property paths below, because the constructor passes it to
     * super(), where instance fields cannot yet be read; it is the extraConfig property path the
     * inherited loop polls for the customization state.
     */
    private static final String itCustStatePropName = new StringBuilder()
                .append("config.extraConfig[\"")
                .append(VcConstants.ExtraConfigKey.GUESTINFO_IT_CUSTOMIZE_STATE)
                .append("\"].value")
                .toString();

    /**
     * Property paths for the agent's error category, code and description; getAgentStatus requests
     * all three in one query and matches each returned property by these exact strings.
     */
    private final String custPropCat = new StringBuilder()
            .append("config.extraConfig[\"")
            .append(VcConstants.ExtraConfigKey.GUESTINFO_IT_ERROR_CATEGORY)
            .append("\"].value")
            .toString();    
    
    private final String custPropCode = new StringBuilder()
            .append("config.extraConfig[\"")
            .append(VcConstants.ExtraConfigKey.GUESTINFO_IT_ERROR_CODE)
            .append("\"].value")
            .toString();
    
    private final String custPropDesc = new StringBuilder()
            .append("config.extraConfig[\"")
            .append(VcConstants.ExtraConfigKey.GUESTINFO_IT_ERROR_DESCRIPTION)
            .append("\"].value")
            .toString();

    /*
     * Inner class WaitForInternalTemplateCallback
     */
    public class WaitForInternalTemplateCallback  extends VcAction.VcCompletionCallback {
        public WaitForInternalTemplateCallback(VcAction action) {
            super(action);
        }

        /**
         * Only Success is forwarded as success; every other status, including TimedOut, ends in
         * super.invoke with Error. For TimedOut the incoming result is replaced by a message
         * naming powerOffTimeout, and that message is kept unless the agent reported a
         * customization failure.
         */
        @Override
        public void invoke(VcTaskStatus status, Object result) {
            if (status == VcTaskStatus.Success) {
                logger.debug("Internal template {} shut down successfully.", vmMoId);
                super.invoke(VcTaskStatus.Success, null);
                return;
            } else if (status == VcTaskStatus.TimedOut) {
                result = new CPException("After waiting for " + 
                                            powerOffTimeout + 
                                            " seconds internal" + 
                                            " template " + 
                                            vmMoId + 
                                            " [" + 
                                            vmName + 
                                            "] is still not powered off. Giving up!");
            }
            
            // Check if the agent reported any customization errors.
            try {
                // Read after the wait, so a VM that powered off without reaching the success state
                // is caught here; the comparison is case-sensitive, so a null or differently cased
                // state also leads to the agent query.
                String custState = getCustomizationState();
                if (!VcConstants.GUEST_CUSTOMIZATION_STATE.success.name().equals(custState)) {
                    String agentStatus = getAgentStatus(vmMoId);
                    // getAgentStatus returns null when its own query fails, in which case the
                    // timeout message or the caller's original result is kept.
                    if (agentStatus != null) {
                        result = new CPAgentCustomizationException("Internal template " + vmMoId + " [" + vmName + "] customization failed. " + agentStatus);
                    }
                }
            } catch (CPException e) {
                logger.error("Error occurred querying agent customization status", e);
                // This return does not skip the finally block, so Error is still reported with
                // whatever result was set before the query failed.
                return;
            } finally {
                // Runs on every path that enters the try, so one Error report follows each
                // non-success status.
                logger.error("Hit an error in waiting for internal template", result);
                super.invoke(VcTaskStatus.Error, result);
            }
        }
    }

    public WaitForInternalTemplateAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
        super(parentTask, vcConnection, rpMoid, itCustStatePropName, VcConstants.VM_TYPE.InternalTemplate);

        // Both timeouts are stored in whole seconds; custTimeout bounds the inherited polling
        // loop, and powerOffTimeout is passed to waitForPowerOff and quoted in the timeout
        // message.
        TimeSpan tsCust = (TimeSpan) ConfigManager.getProperty(NamedConfigKey.INTERNAL_TEMPLATE_CUSTOMIZATION_TIMEOUT);
        this.custTimeout = tsCust.getSeconds();
        TimeSpan tsPowerOff = (TimeSpan) ConfigManager.getProperty(NamedConfigKey.INTERNAL_TEMPLATE_POWER_OFF_TIMEOUT);
        this.powerOffTimeout = tsPowerOff.getSeconds();
        
        this.mSharesNum = 260;
        // Replaces the inherited callback so both the power-off wait and the error path in execute
        // report through the template-specific handling above.
        this.vcCallback = new WaitForInternalTemplateCallback(this);
        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new " + WaitForInternalTemplateAction.class.getSimpleName() + " for Task " + parentTask);
        }
    }

    /*
     * Waits for the internal template to report successful guest customization
     * and then to power off.
     * @see com.vmware.daas.cloneprep.action.VcAction#execute(com.vmware.daas.cloneprep.common.callbacks.ActionInParam)
     */
    @Override
    public void execute(final ActionInParam actionParams) throws CPException {
        if (logger.isDebugEnabled()) {
            logger.debug("Executing action " + this);
        }

        Assert.notNull(actionParams, "Null input parameter passed.");
        Assert.that(actionParams instanceof WaitForInternalVmAction.ExecuteParam, 
                    "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
        
        WaitForInternalVmAction.ExecuteParam param = 
                        (WaitForInternalVmAction.ExecuteParam) actionParams;

        // Must be set before polling, because getCustomizationState, the log messages and the
        // callback all read these fields.
        vmMoId = param.getVmMoId();
        vmName = param.getVmName();
        Assert.notNull(vmMoId, "internal template moid is null");
        
        try {
            //Continue post power on operations while waiting for completion of
            //task and do a guest customization state check after power off to
            //validate customization success.
            waitForInternalVmPostPowerOnOperations(VcConstants.GUEST_CUSTOMIZATION_STATE.success);
        } catch (CPException e) {
            // A failure while polling (error state, customization timeout, interruption or a query
            // error) is not rethrown but routed to the callback as Error, where the agent status
            // is still fetched.
            vcCallback.invoke(VcTaskStatus.Error, e);
        }
    }
    
    /*
     * Returns string containing Internal Template agent customization status
     * details in case of failure.
     */
    private String getAgentStatus(String vmMoId) {
        // Returns null only when the property query throws; otherwise it logs all three values and
        // returns the agent's description or a fixed note.
        String agentStatus = null; 
        String[] properties = null;
        // Each stays empty if its property is absent from the returned content.
        String strCat = new String();
        String strCode = new String();
        String strDesc = new String();
        Set<String> moids = new HashSet<String>();
        
        try {
            moids.add(vmMoId);
            properties = new String[] {custPropCat, custPropCode, custPropDesc};
            ObjectContent[] objs = vcConnection.getObjectContents(moids, MoType.VIRTUAL_MACHINE, properties);
            for (ObjectContent obj : objs) {
                List<DynamicProperty> props = obj.getPropSet();
                if (!props.isEmpty()) {     
                    for (DynamicProperty prop : props) {
                        if (prop.getName().equals(custPropCat)) {
                            strCat = prop.getVal().toString();
                        } else if (prop.getName().equals(custPropCode)) {
                            strCode = prop.getVal().toString();
                        } else if (prop.getName().equals(custPropDesc)) {
                            strDesc = prop.getVal().toString();
                        }
                    }
                }
            }
            
            //Log the status reported by the agent.
            logger.error("Internal Template Agent Customization Status: VM: " + vmMoId +
                         ", Category: " + strCat +
                         ", Description: " + strDesc +
                         ", Code: " + strCode);
            
            // When the description still holds the ExtraConfigKey default error value, the agent
            // never wrote one, so a fixed note replaces it.
            if (VcConstants.ExtraConfigKey.getDefaultErrorValue().equals(strDesc)) {
                agentStatus = "Error description not set by agent.";
            } else {
                agentStatus = strDesc;
            }
        } catch (CPException e) {
            logger.debug("Error occurred querying agent customization status", e);
        }
        
        return agentStatus;
    }
}
