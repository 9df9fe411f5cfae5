/*
 * Base for VC actions that add persistent disks to a VM. It builds a metadata string giving each
 * disk's mount point, usage and bus:unit location, and turns it into an extra-config option for
 * the VM. Subclasses fill virtualDisksToAdd, then call setPersistentDisksMetadata, then
 * buildPeristentDisksInfoInAddExtraConfig, which returns null until metadata exists.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.service.ProvisioningDiskSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.OptionValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PersistentDiskAction extends VcAction {


    private static final CPLogger LOGGER = new CPLogger(PersistentDiskAction.class);

    protected String persistentDisksMetadata;
    protected List<VirtualDisk> virtualDisksToAdd;

    public PersistentDiskAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
        super(parentTask, vcConnection, rpMoid);
    }

    /**
     * Returns null while no metadata is set. Otherwise it maps the single key
     * GUESTINFO_CLONE_PERSISTENT_DISKS to the metadata and passes that map, with null as the third
     * argument, to UpdateExtraConfigAction.constructExtraConfigs.
     */
    protected List<OptionValue> buildPeristentDisksInfoInAddExtraConfig(CPVirtualMachine vm) {
        if (persistentDisksMetadata == null)  {
            return null;
        }
        Map<VcConstants.ExtraConfigKey, String> xconfigToAdd = new HashMap<VcConstants.ExtraConfigKey, String>();
        LOGGER.debug("{} persistent disks metadata: {}", vm.getName(), persistentDisksMetadata);
        xconfigToAdd.put(VcConstants.ExtraConfigKey.GUESTINFO_CLONE_PERSISTENT_DISKS,  persistentDisksMetadata);
        return UpdateExtraConfigAction.constructExtraConfigs(vm, xconfigToAdd, null);
    }

    protected void setPersistentDisksMetadata(List<ProvisioningDiskSpec> diskSpecsToAdd) {
        StringBuilder metadata = new StringBuilder();
        // Disks and specs are paired by index, so diskSpecsToAdd needs at least as many entries as
        // virtualDisksToAdd. For example, disks at 0:1 and 1:0 with mount points /a and /b give
        // "[mountPoint=/a;usage=U1;loc=0:1;],[mountPoint=/b;usage=U2;loc=1:0;]".
        for (int i=0; i < virtualDisksToAdd.size(); i++) {
            final VirtualDisk disk = virtualDisksToAdd.get(i);
            final ProvisioningDiskSpec spec = diskSpecsToAdd.get(i);
            metadata.append("[mountPoint=").append(spec.attachableDiskInfo.mountPoint).append(";usage=").append(spec.diskUsage.getValue())
                    .append(";loc=").append(disk.getBusNumber()).append(":").append(disk.getUnitNumber()).append(";]");
            // A comma goes only between entries, never after the last; an empty disk list gives an
            // empty string rather than null.
            if (i < virtualDisksToAdd.size() - 1) {
                metadata.append(",");
            }
        }
        persistentDisksMetadata = metadata.toString();
    }

    public String getPersistentDisksMetadata() {
        return persistentDisksMetadata;
    }
}
