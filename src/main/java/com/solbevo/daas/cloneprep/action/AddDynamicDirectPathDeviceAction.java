/*
 * Adds a dynamic PCI passthrough device to a cloned VM through a vCenter reconfigure. The device's
 * label and its device and vendor id pairs are read from the cached VM. execute looks up the VM by
 * moid and then takes one of three paths. It throws if the VM is not found, it reports success at
 * once if the VM has no dynamic device data, and otherwise it builds a single ADD device change.
 * On success, the custom callback also asks the connection to add the clone to the VM cache.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;
import com.solbevo.vim25hic.VirtualDeviceConfigSpec;
import com.solbevo.vim25hic.VirtualDeviceConfigSpecOperation;
import com.solbevo.vim25hic.VirtualMachineConfigSpec;
import com.solbevo.vim25hic.VirtualPCIPassthrough;
import com.solbevo.vim25hic.VirtualPCIPassthroughAllowedDevice;
import com.solbevo.vim25hic.VirtualPCIPassthroughDynamicBackingInfo;

/*
 * Adds a dynamic device to vm based on deviceId and VendorId provided.
 */

public class AddDynamicDirectPathDeviceAction extends VcAction {
    
    private static final CPLogger logger = new CPLogger(AddDynamicDirectPathDeviceAction.class);
    /**
     * This is set in execute before any reconfigure is submitted, and the callback reads it when
     * completion arrives.
     */
    private String cloneMoid;
    
    /*
     * vcCallback that adds the vm to the cache on success.
     */
    
    public class AddDynamicDeviceCallback extends VcCompletionCallback {
        private AddDynamicDeviceCallback(VcAction action) {
            super(action);
        }
        
        @Override
        public void invoke(VcTaskStatus status, Object result) {
            try {
                if (status == VcTaskStatus.Success) {
                    vcConnection.addVmsToCacheAsync(cloneMoid, null);
                }                
            } catch (Exception e) {
                logger.warn("Exception encountered during callback handling", e);
            } finally { 
                super.invoke(status, result);
            }
        }
    }
    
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
    
    public AddDynamicDirectPathDeviceAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
        super(parentTask, vcConnection, rpMoid);
        
        // This is a fixed share count of 5 and does not depend on how many device pairs are added.
        mSharesNum = 5;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.notNull(actionParams, "Null input parameter passed.");
        Assert.that((actionParams instanceof ExecuteParam),
                    "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
        ExecuteParam inParam = (ExecuteParam) actionParams;
        
        // The callback is replaced before any path can invoke it, including the immediate success
        // when no device is needed.
        vcCallback = new AddDynamicDeviceCallback(this);
        Assert.notNull(inParam.getCloneMoId(), "NULL VM passed for AddDynamicDirectPathDeviceAction");
        cloneMoid = inParam.getCloneMoId();

        CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(cloneMoid);
        
        if (vm == null) {
            throw new CPException("Failed to retrieve VM. moid = " + cloneMoid);
        } else if ((vm.getDynamicDeviceLabel() == null) || (vm.getDynamicDeviceId() == null)) {
            if (logger.isDebugEnabled()) {
                logger.debug("VM: {} does not have Dynamic DirectPath device. No reconfig is needed.", cloneMoid);
            }
            // No reconfigure is sent in this case; the action completes as a success with a null
            // result.
            vcCallback.invoke(VcTaskStatus.Success, null);
        } else {
            VirtualPCIPassthrough passthruDevice = new VirtualPCIPassthrough();
            VirtualPCIPassthroughDynamicBackingInfo backing = new VirtualPCIPassthroughDynamicBackingInfo();
            // Only the custom label and the allowed-device list identify the backing; the device
            // name is left empty.
            backing.setDeviceName("");
            backing.setCustomLabel(vm.getDynamicDeviceLabel());
            
            String uniqueDeviceIds = vm.getDynamicDeviceId();
            // The id string is a comma-separated list of "deviceId&vendorId" pairs. For example,
            // "12&34,56&78" adds two allowed devices: device 12 with vendor 34, and device 56 with
            // vendor 78. An entry without exactly one "&" is skipped, and a non-numeric part makes
            // Integer.valueOf throw NumberFormatException.
            for (String deviceIds : uniqueDeviceIds.split(",")) {
                String[] devices = deviceIds.split("&");
                if (devices != null && devices.length == 2) {
                    VirtualPCIPassthroughAllowedDevice allowedDevice = new VirtualPCIPassthroughAllowedDevice();
                    allowedDevice.setDeviceId(Integer.valueOf(devices[0]));
                    allowedDevice.setVendorId(Integer.valueOf(devices[1]));
                    backing.getAllowedDevice().add(allowedDevice);
                }
            }
            
            passthruDevice.setBacking(backing);
        
            VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
            // All allowed pairs go into one passthrough device, submitted as a single ADD change
            // in the reconfigure spec.
            spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
            spec.setDevice(passthruDevice);
            
            VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
            reconfigSpec.getDeviceChange().add(spec);
            
            vcConnection.reconfigVm(cloneMoid, reconfigSpec, vcCallback);
        }
    }
}
