/*
 * Sets a VM's instance UUID to a caller-supplied value and checks that VC kept it. The constructor
 * replaces the inherited vcCallback with a SetInstanceUuidCallback. When execute submits the
 * reconfig, completion therefore goes first to that callback, which reads config.instanceUuid back
 * from VC into resultingUuid. Only a match with cloneUuid lets the original success pass on to the
 * parent callback; a read failure or mismatch is reported as Error instead. execute sets vmMoid
 * and the callback reads it, so execute must run before the callback fires.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPInvalidCloneUuidException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.CPVcException;
import com.solbevo.daas.cloneprep.common.CPVcSubsystemException;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.MoType;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;
import com.solbevo.vim25hic.VirtualMachineConfigSpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Action that sets the instance UUID of a virtual machine.
 */
public class SetVmUuidAction extends VcAction {

    private static final CPLogger logger = new CPLogger(SetVmUuidAction.class);

    private final String cloneUuid;
    /**
     * Filled by the callback after a successful reconfig, whether or not it matches cloneUuid;
     * null before then or if the reconfig failed.
     */
    private String resultingUuid;
    /**
     * Set in execute from the VM in ExecuteParam; the callback needs it to read the property back.
     */
    private String vmMoid;

    /**
     * The constructor class.
     *
     * @param parentTask parent task
     * @param vcConnection vc connection
     * @param cloneUuid clone uuid
     * @param rpMoid resource pool moid.
     */
    public SetVmUuidAction(Task parentTask, IVcConnection vcConnection, String cloneUuid,
                           String rpMoid) {
        super(parentTask, vcConnection, rpMoid);

        Assert.notNull(vcConnection, "VC Connection is null.");

        Assert.that(StringUtils.isNotEmpty(cloneUuid), "Null param: cloneUuid");
        this.cloneUuid = cloneUuid;

        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new SetVmUuidAction for Task " + parentTask);
        }

        // Must be installed before execute, because execute hands this.vcCallback to reconfigVm.
        this.vcCallback = new SetInstanceUuidCallback(this);

        mSharesNum = 5;
    }

    /**
     * Getter for resulting uuid.
     *
     * @return uuid
     */
    public String getResultingUuid() {
        return resultingUuid;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.notNull(actionParams, "Null input parameter passed.");

        Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: "
            + actionParams.getClass().getName());

        ExecuteParam inParam = ((ExecuteParam) actionParams);

        Assert.notNull(inParam.getVirtualMachine() != null, "NULL VM passed");

        // The moid comes from the cached VM object, not from a moid parameter as in the
        // device-removal actions.
        CPVirtualMachine vm = inParam.getVirtualMachine();
        vmMoid = vm.getMoid();

        VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
        // Only the instance UUID is set; the spec changes no devices or other settings.
        reconfigSpec.setInstanceUuid(cloneUuid);

        vcConnection.reconfigVm(vmMoid, reconfigSpec, vcCallback);
    }

    /**
     *
     * Execute param class.
     *
     */
    public static class ExecuteParam implements ActionInParam {
        /**
         * Kept as the cached VM object; execute reads only its moid.
         */
        private final CPVirtualMachine vm;

        public ExecuteParam(CPVirtualMachine vm) {
            Assert.notNull(vm, "NULL vm passed.");

            this.vm = vm;
        }

        public CPVirtualMachine getVirtualMachine() {
            return vm;
        }
    }

    /**
     * Callback for completion of the set instance UUID reconfig task; verifies
     * that VC accepted the requested UUID.
     */
    public class SetInstanceUuidCallback extends VcCompletionCallback {

        private SetInstanceUuidCallback(VcAction action) {
            super(action);
        }

        @Override
        public void invoke(VcTaskStatus status, Object result) {
            // Marks paths that have already called super.invoke, so the finally block does not
            // call it a second time; paths that leave skip false, such as a matching UUID, get
            // their completion from the finally block.
            boolean skip = false;
            try {
                // A failed reconfig is passed straight through with its own status and result,
                // without reading the UUID.
                if (status != VcTaskStatus.Success) {
                    skip = true;
                    super.invoke(status, result);
                    return;
                }

                try {
                    // Reads the value VC actually stored; a null here counts as a mismatch in the
                    // StringUtils.equals check below, since cloneUuid is never empty.
                    resultingUuid = vcConnection.getSingleProperty(vmMoid, MoType.VIRTUAL_MACHINE,
                        "config.instanceUuid", String.class);
                } catch (CPVcSubsystemException e) {
                    logger.error("Failed to validate setting of instance UUID for VM: " + vmMoid, e);
                    skip = true;
                    super.invoke(VcTaskStatus.Error, e);
                    return;
                } catch (CPVcException e) {
                    logger.error("Failed to validate setting of instance UUID for VM: " + vmMoid, e);
                    skip = true;
                    super.invoke(VcTaskStatus.Error, e);
                    return;
                }

                if (StringUtils.equals(resultingUuid, cloneUuid)) {
                    // On a match, returning here leaves skip false, so the finally block forwards
                    // the original Success status and result.
                    return;
                }

                String message = "Client supplied clone uuid: " + cloneUuid + " for vm: "
                    + vmMoid + " did not get accepted by VC.  The clone instance UUID is shown as "
                    + resultingUuid;
                logger.error(message);
                skip = true;
                // Mismatch example: requested A, VC shows B; the parent callback receives Error
                // with a CPInvalidCloneUuidException whose message names both.
                super.invoke(VcTaskStatus.Error, new CPInvalidCloneUuidException(message));
            } catch (Exception e) {
                // Log error and relinquish thread.
                logger.warn("Exception encountered during callback handling", e);
            } finally {
                // If an unexpected exception occurred before any super.invoke, skip is still false
                // and the original status and result are forwarded here; after an Error or
                // pass-through invoke, nothing more is sent.
                if (!skip) {
                    super.invoke(status, result);
                }
            }
        }
    }
}
