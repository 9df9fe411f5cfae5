/*
 * Adds a Dynamic DirectPath PCI passthrough device to a VM whose record carries a device label and
 * a device id list. execute installs a callback and fetches the VM by moid. If no device is
 * recorded it reports success at once; otherwise it builds one passthrough device whose backing
 * lists each allowed deviceId/vendorId pair and submits a reconfigure through the VC connection.
 * On a successful reconfigure the callback asks the connection to re-add the VM to its cache, then
 * passes the status on to the base completion callback.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualPCIPassthrough;
import com.vmware.vim25hic.VirtualPCIPassthroughAllowedDevice;
import com.vmware.vim25hic.VirtualPCIPassthroughDynamicBackingInfo;

public class AddDynamicDirectPathDeviceAction extends VcAction {
    private static final CPLogger logger = new CPLogger(AddDynamicDirectPathDeviceAction.class);

    /**
     * Set in execute and read later by the callback, so the cache refresh targets the VM that was
     * reconfigured.
     */
    private String cloneMoid;

    public class AddDynamicDeviceCallback extends VcCompletionCallback {
        private AddDynamicDeviceCallback(VcAction action) {
            super(action);
        }

        /**
         * The cache refresh runs only on Success, and any exception it throws is logged and
         * swallowed. The finally block still passes the original status and result to the base
         * callback.
         */
        @Override
        public void invoke(VcTaskStatus status, Object result) {
            try {
                if (status == VcTaskStatus.Success) {
                    vcConnection.addVmsToCacheAsync(cloneMoid, null);
                }
            } catch(Exception e) {
                logger.warn("Exception encountered during callback handling", e);
            } finally {
                super.invoke(status, result);
            }
        }
    }


    /**
     * Carries the moid of the clone to reconfigure; a null moid is rejected at construction.
     */
    public static class ExecuteParam implements ActionInParam {
        private final String cloneMoid;

        public ExecuteParam(String cloneMoid) {
            Assert.notNull(cloneMoid, "NULL vm moid passed.");
            this.cloneMoid = cloneMoid;
        }

        public String getCloneMoId() {
            return cloneMoid;
        }
    }

    public AddDynamicDirectPathDeviceAction(
            Task parentTask,
            IVcConnection vcConnection,
            String rpMoid) {
        super(parentTask, vcConnection, rpMoid);
        // Uses the standard reconfigure share count, not a count per device.
        mSharesNum = ActionShares.RECONFIG_VM;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.notNull(actionParams, "Null input parameter passed.");
        Assert.that(actionParams instanceof ExecuteParam,
                "ActionInParam is of the wrong type: " +
                        actionParams.getClass().getName());
        ExecuteParam inParam = (ExecuteParam) actionParams;
        // Replaced before any other step, so both the early-success path and the reconfigure below
        // complete through the cache-refreshing callback.
        vcCallback = new AddDynamicDeviceCallback(this);

        Assert.notNull(inParam.getCloneMoId(), "NULL VM passed for AddDynamicDirectPathDeviceAction");
        cloneMoid = inParam.getCloneMoId();
        CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(cloneMoid);
        // A VM the connection cannot find is thrown as an exception rather than reported through
        // the callback.
        if (vm == null) {
            throw new CPException("Failed to retrieve VM. moid = " + cloneMoid);
        }

        // Both label and id are needed; if either is missing, no device is added and success is
        // reported directly without a reconfigure call.
        if (vm.getDynamicDeviceLabel() == null || vm.getDynamicDeviceId() == null) {
            if (logger.isDebugEnabled()) {
                logger.debug( "VM: {} does not have Dynamic DirectPath device. No reconfig is needed.",
                        new Object[] {cloneMoid});
            }

            vcCallback.invoke(VcTaskStatus.Success, null);
            return;
        }

        VirtualPCIPassthrough passthruDevice = new VirtualPCIPassthrough();
        VirtualPCIPassthroughDynamicBackingInfo backing =
                new VirtualPCIPassthroughDynamicBackingInfo();
        // Only the custom label identifies the backing; the device name is left empty.
        backing.setDeviceName("");
        backing.setCustomLabel(vm.getDynamicDeviceLabel());

        // comma-separated list of "deviceId&vendorId" pairs
        String uniqueDeviceIds = vm.getDynamicDeviceId();
        // Each comma-separated item must split on '&' into exactly two parts, and other items are
        // skipped. For "4660&4318,bad" one allowed device is added and "bad" is ignored. If every
        // item is skipped, the device is still added with an empty allowed list.
        for (String deviceIds : uniqueDeviceIds.split(",")) {
            String[] devices = deviceIds.split("&");
            if (devices == null || devices.length != 2) {
                continue;
            }

            VirtualPCIPassthroughAllowedDevice allowedDevice = new VirtualPCIPassthroughAllowedDevice();
            // Both parts are parsed as decimal integers, so a non-numeric part throws
            // NumberFormatException out of execute.
            allowedDevice.setDeviceId(Integer.valueOf(devices[0]));
            allowedDevice.setVendorId(Integer.valueOf(devices[1]));
            backing.getAllowedDevice().add(allowedDevice);
        }
        passthruDevice.setBacking(backing);

        VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
        spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
        spec.setDevice(passthruDevice);

        // The single ADD device change is the only content of the reconfigure spec; no other
        // fields are set on it.
        VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
        reconfigSpec.getDeviceChange().add(spec);
        vcConnection.reconfigVm(cloneMoid, reconfigSpec, vcCallback);
    }
}
