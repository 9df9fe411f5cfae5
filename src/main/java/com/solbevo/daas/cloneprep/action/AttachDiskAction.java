/*
 * Reconfigures a virtual machine so that a given set of disk devices is attached to it, as one
 * asynchronous step of a workflow task. execute unpacks an ExecuteParam, records the VM's moid,
 * asks the cached VM object for a reconfiguration spec covering the disks, and hands that spec to
 * the VC connection together with the action's completion callback. AttachDiskCallback turns the
 * VC task outcome into either a plain success or an error carrying a disk-operation exception.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPDiskOperationException;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;
import com.solbevo.vim25hic.VirtualDevice;
import com.solbevo.vim25hic.VirtualMachineConfigSpec;

/**
 * This action handles Attaching disk to VM
 */
public class AttachDiskAction extends VcAction {
    private static final CPLogger logger = new CPLogger(AttachDiskAction.class);

    /**
     * Set from the VM in execute and read by the callback's log messages, so the callback reports
     * the VM of the most recent execute.
     */
    private String vmMoid;

    public AttachDiskAction(Task parentTask, IVcConnection vcConnection, String rpMoid, String vmMoid) {
        super(parentTask, vcConnection, rpMoid);
    }

    public class AttachDiskCallback extends VcCompletionCallback {

        public AttachDiskCallback(VcAction action) {
            super(action);
        }

        @Override
        public void invoke(VcTaskStatus status, Object result) {

            // On success the raw VC result is dropped and null is passed up.
            if (status == VcTaskStatus.Success) {
                logger.debug("AttachDisk action for vm {} finished successfully.", vmMoid);
                super.invoke(VcTaskStatus.Success, null);
                return;
            }
            // Any status other than Success is reported upward as Error, with a
            // CPDiskOperationException in place of the original result.
            String msg = String.format("Attach disk operation failed for VM: %s. Action is AttachDisk.", vmMoid);
            logger.error(msg);
            result = new CPDiskOperationException(msg);
            super.invoke(VcTaskStatus.Error, result);
        }
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.notNull(actionParams, "Null input parameter passed.");
        // The type check runs before the cast so that a wrong parameter fails with a message
        // naming the actual class rather than a ClassCastException.
        Assert.that(actionParams instanceof ExecuteParam,
                "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
        ExecuteParam inParam = (ExecuteParam) actionParams;
        Assert.notNull(inParam.getVirtualMachine(), "NULL VM passed");
        CPVirtualMachine vm = inParam.getVirtualMachine();
        // Stored before the reconfigure call so that the callback, which may run later, can name
        // the VM.
        this.vmMoid = vm.getMoid();
        VirtualMachineConfigSpec reconfigSpec = vm.getReconfigSpecForAttachingDisks(inParam.getDisksToAttach());
        vcConnection.reconfigVm(vmMoid, reconfigSpec, vcCallback);
    }

    public static class ExecuteParam implements ActionInParam {
        private CPVirtualMachine vm;
        private VirtualDevice[] disksToAttach;

        /**
         * Only the VM is checked; disksToAttach may be null and is passed as given to
         * getReconfigSpecForAttachingDisks.
         */
        public ExecuteParam(CPVirtualMachine vm, VirtualDevice[] disksToAttach) {
            Assert.notNull(vm, "NULL vm passed.");
            this.vm = vm;
            this.disksToAttach = disksToAttach;
        }

        public CPVirtualMachine getVirtualMachine() {
            return vm;
        }

        /**
         * Returns the same array reference that was passed to the constructor.
         */
        public VirtualDevice[] getDisksToAttach() {
            return disksToAttach;
        }
    }
}
