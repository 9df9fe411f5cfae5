/*
 * Attaches a policy tag, chosen by a capability name, to a VM through the vAPI subsystem, and then
 * reports success to the VC callback. execute checks and unpacks ExecuteParam and looks up an
 * existing tag for the capability. It builds a policy only when that lookup gives null or empty,
 * and attaches the tag only when one was obtained. Any CPException along the way is logged at
 * debug level and swallowed, because the finally block signals success either way.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vapisubsystem.IVapiSubsystem;
import com.vmware.daas.cloneprep.vapisubsystem.VapiUtil;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

public class AttachVmPolicyAction extends VcAction {
    private static final CPLogger logger = new CPLogger(AttachVmPolicyAction.class);
    private final IVapiSubsystem vapiSubsystem;
    /**
     * Input handed to execute: the VM moid and the capability name, both rejected when null at
     * construction, so the null checks in execute enforce the same rule a second time.
     */
    public static class ExecuteParam implements ActionInParam{
        private final String vmMoid;
        private final String capabilityName;

        public ExecuteParam(String moid, String capabilityName){
            Assert.notNull(moid, "NULL vm moid passed.");
            Assert.notNull(capabilityName, "NULL capabilityName passed.");
            this.vmMoid = moid;
            this.capabilityName = capabilityName;
        }
        public String getVmMoid() {
            return vmMoid;
        }

        public String getCapabilityName() {
            return capabilityName;
        }
    }

    /**
     * The vAPI subsystem is kept for the tag lookup, policy build and attach calls, while the VC
     * connection and resource pool moid go to VcAction.
     */
    public AttachVmPolicyAction(final Task parentTask, final IVcConnection vcConnection, final IVapiSubsystem vapiSubsystem, final String rpMoid, final String parentVmMoId) {
        super(parentTask, vcConnection, rpMoid);
        this.vapiSubsystem = vapiSubsystem;
    }

    @Override
    public void execute(final ActionInParam actionParams) {
        Assert.notNull(actionParams , "Null input parameter passed.");
        // The cast below depends on this check, and any other ActionInParam type fails here with
        // its class name in the message.
        Assert.that(actionParams instanceof AttachVmPolicyAction.ExecuteParam,
                "ActionInParam is of the wrong type: " + actionParams.getClass().getName());

        AttachVmPolicyAction.ExecuteParam inParam = (AttachVmPolicyAction.ExecuteParam)actionParams;
        Assert.notNull(inParam.getVmMoid() , "NULL VM passed");
        Assert.notNull(inParam.getCapabilityName(), "NULL capabilityName passed");
        final String vmMoid = inParam.getVmMoid();
        final String capabilityName = inParam.getCapabilityName();
        String tagId = null;
        try {
            // Reuse an existing tag for the capability; otherwise build a new policy.
            tagId =  VapiUtil.getExistingTagForPolicy(vapiSubsystem , capabilityName);
            if(tagId == null || tagId.isEmpty()) {
                tagId = VapiUtil.buildPolicy(vapiSubsystem, capabilityName);
            }
            if(logger.isDebugEnabled()) {
                logger.debug("Attaching tagId " + tagId + " to parentVm: " + vmMoid);
            }
            // buildPolicy may still give null or empty; in that case no attach is tried and the
            // action still ends in success.
            if(tagId != null && !tagId.isEmpty()) {
                VapiUtil.attachTag(tagId, vmMoid, vapiSubsystem);
            }
        }
        catch (CPException exp) {
            // Errors are not thrown; the action is reported as successful.
            if(logger.isDebugEnabled()){
                logger.debug("Error building/attaching policy to vm " + vmMoid + " Consider as success. This will be handled in parentVm recoverer");
            }
            return;
        }
        finally {
            // Once the try block is entered, this runs on the normal path and also after the
            // catch's return, so the callback gets Success with a null result whatever happened
            // above.
            vcCallback.invoke(VcTaskStatus.Success, null);
        }
    }
}
