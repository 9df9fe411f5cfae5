/*
 * Ensures that a VM carries the tag representing a named policy capability, working through the
 * vAPI subsystem rather than a VC task. execute looks up an existing tag for the capability,
 * builds one if none is found, and attaches it to the VM. It then reports success through the
 * action's callback. Because that call sits in a finally block, the workflow goes on whether
 * tagging succeeded, was skipped, or threw CPException.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vapisubsystem.IVapiSubsystem;
import com.solbevo.daas.cloneprep.vapisubsystem.VapiUtil;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;

/**
 * This action attaches a policy tag to a VM.
 */
public class AttachVmPolicyAction extends VcAction {
    private static final CPLogger logger = new CPLogger(AttachVmPolicyAction.class);
    /**
     * Used for every tag lookup, policy build and attach call in execute.
     */
    private final IVapiSubsystem vapiSubsystem;

    public AttachVmPolicyAction(Task parentTask, IVcConnection vcConnection, IVapiSubsystem vapiSubsystem,
            String rpMoid, String parentVmMoId) {
        super(parentTask, vcConnection, rpMoid);
        this.vapiSubsystem = vapiSubsystem;
    }

    @Override
    public void execute(ActionInParam actionParams) {
        Assert.notNull(actionParams, "Null input parameter passed.");
        Assert.that(actionParams instanceof ExecuteParam,
                "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
        ExecuteParam inParam = (ExecuteParam) actionParams;
        Assert.notNull(inParam.getVmMoid(), "NULL VM passed");
        Assert.notNull(inParam.getCapabilityName(), "NULL capabilityName passed");
        String vmMoid = inParam.getVmMoid();
        String capabilityName = inParam.getCapabilityName();

        // Failures are treated as success; the parent VM recoverer handles them.
        String tagId = null;
        try {
            tagId = VapiUtil.getExistingTagForPolicy(vapiSubsystem, capabilityName);
            // Null and empty both count as "no tag", so an empty lookup result also leads to
            // building a new policy tag.
            if (tagId == null || tagId.isEmpty()) {
                tagId = VapiUtil.buildPolicy(vapiSubsystem, capabilityName);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Attaching tagId " + tagId + " to parentVm: " + vmMoid);
            }
            // If building also returned null or empty, attaching is skipped without an error and
            // the action still reports success.
            if (tagId != null && !tagId.isEmpty()) {
                VapiUtil.attachTag(tagId, vmMoid, vapiSubsystem);
            }
        } catch (CPException err) {
            if (logger.isDebugEnabled()) {
                logger.debug("Error building/attaching policy to vm " + vmMoid
                        + " Consider as success. This will be handled in parentVm recoverer");
            }
            // The return still runs the finally block, so the callback is invoked with Success on
            // this path too.
            return;
        } finally {
            // Runs on every exit from the try, including the normal path and the CPException path.
            // An unchecked exception from the try would also reach this success callback before it
            // propagates.
            vcCallback.invoke(VcTaskStatus.Success, null);
        }

    }

    public static class ExecuteParam implements ActionInParam {
        private final String vmMoid;
        private final String capabilityName;

        public ExecuteParam(String moid, String capabilityName) {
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

}
