/*
 * Builds descriptions of the snapshots of a base image VM. The VC record is looked up by the
 * internal id of the VM's virtual center, and that VM's snapshot nodes are fetched through a
 * VirtualCenter wrapper. Each node becomes a BaseImageSnapshotInfo carrying hardware, memory,
 * video, guestinfo sensor state and incompatibility reasons. The instance list method checks view
 * privileges and then delegates to the static overloads, which take a VDIContext and an optional
 * snapshot id filter. Lookup failures become entity-not-found faults, and virtual center errors
 * become unexpected faults.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vcsupport25.VCUtils;
import com.vmware.vdi.vcsupport25.VcDisplayResolutions;
import com.vmware.vdi.vcwrapper.InventorySnapshotNode;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vdi.vcwrapper.util.VCUtil;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageSnapshot;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.BaseImageSnapshotIdX;
import com.vmware.vdi.vlsi.server.entity.BaseImageVmIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineVideoCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BaseImageSnapshotManager {

    private static final Logger log = Logger.getLogger(BaseImageSnapshotManager.class);

    private final ViewAPIContext apiCtx;

    public BaseImageSnapshotManager(ViewAPIContext apiCtx) {
        this.apiCtx = apiCtx;
    }

    // Carbon Black constants
    private static final String CARBONBLACK_GUESTINFO_BYPASS = "guestinfo.Cb.Sensor.bypass";
    /**
     * These guestinfo keys are matched case-insensitively against the snapshot's extraConfig
     * entries in extractVMSnapshotInfo.
     */
    private static final String CARBONBLACK_GUESTINFO_READYTOCLONE = "guestinfo.Cb.Readytoclone";
    private static final String CARBONBLACK_GUESTINFO_SCAN_STATUS = "guestinfo.Cb.BackgroundScan.status";

    /**
     * Lists the snapshots of a base image VM.
     *
     * @param vmId
     *            base image VM ID
     * @return array containing the snapshots of the base image VM
     */
    public BaseImageSnapshot.BaseImageSnapshotInfo[] list(BaseImageVmId vmId) {
        // The caller must hold at least one of the two view privileges; the check runs before any
        // VC lookup, so a refused caller causes no directory or virtual center traffic.
        PermissionUtil.enforceAtLeastOnePrivilege(this.apiCtx, Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
                "Insufficient permission to perform operation");

        BaseImageVmIdX vmIdX = new BaseImageVmIdX(vmId);
        List<BaseImageSnapshot.BaseImageSnapshotInfo> retVal = list(apiCtx.getVDIContext(), vmIdX);
        // Copies the list into a correctly sized array; an empty list yields a zero-length array,
        // not null.
        return retVal.toArray(new BaseImageSnapshot.BaseImageSnapshotInfo[retVal.size()]);
    }

    /**
     * List the base image snapshots.
     *
     * @return collection of the base image snapshots
     */
    public static List<BaseImageSnapshot.BaseImageSnapshotInfo> list(VDIContext vdiCtx, BaseImageVmIdX vmIdX) {
        // A null snapshotId turns off the id filter in extractVMSnapshotInfo, so every snapshot
        // node is returned.
        return list(vdiCtx, vmIdX, null);
    }

    /**
     * Return the base image snapshot with the matching snapshotId for the specific vm.
     * If snapshotId is null - return information for all snapshots of the vm.
     *
     * @param vmIdX - vm entity where the base image snapshots are placed
     * @return collection of the base image snapshots
     */
    public static List<BaseImageSnapshot.BaseImageSnapshotInfo> list(VDIContext vdiCtx, BaseImageVmIdX vmIdX,String snapshotId) {
        VC vc = null;

        VirtualCenterIdX serverEntityId = vmIdX.getVirtualCenterId();
        String vcInternalId = serverEntityId.getInternalId();
        try {
            vc = (VC) AdamVCManager.getInstance().getById(vdiCtx, vcInternalId);
        } catch (ADAMServerException e) {
            // A directory error and a missing record below both produce the same entity-not-found
            // fault, so callers cannot tell the two cases apart.
            throw FaultUtil.createEntityNotFound(serverEntityId, "Requested entity does not exist");
        }

        if (vc == null) {
            if (log.isDebugEnabled()) {
                log.debug("no such Vc: " + vcInternalId);
            }
            throw FaultUtil.createEntityNotFound(serverEntityId, "Requested entity does not exist");
        }

        // A new wrapper is created on each call; nothing is cached between calls.
        IVirtualCenter virtualCenter = new VirtualCenter();
        try {
            List<InventorySnapshotNode> inventoryVMNodes = virtualCenter.getSnapshotListForVM(vc, vmIdX.getVmMoid());
            // A null node list is returned as an empty list, so callers never have to handle null.
            if (inventoryVMNodes == null) {
                return Collections.emptyList();
            }
            //now lets get the snapshot info
            List<BaseImageSnapshot.BaseImageSnapshotInfo> vmSnapshotInfoList = extractVMSnapshotInfo(vmIdX, inventoryVMNodes,snapshotId);
            return vmSnapshotInfoList;
        } catch (VCServerException e) {
            // VCServerException gets an explanatory message, while VCUnexpectedFault is wrapped as
            // it is.
            throw FaultUtil.createUnexpectedFault(e,
                    "Unexpected exception while fetching VM snapshots " +
                    "from the virtual center.");
        } catch (VCUnexpectedFault e) {
            throw FaultUtil.createUnexpectedFault(e);
        }
    }

    /**
     * Extract base image snapshot info
     * @param vmIdX vm entity
     * @param inventoryVMNodes list of InventorySnapshotNode object describing the base image snapshot
     * @param snapshotId The ID of needed snapshot. If null - information for all snapshots should be extracted
     * @return collection of BaseImageSnapshotInfo objects describing the base image snapshots
     */
    private static List<BaseImageSnapshot.BaseImageSnapshotInfo> extractVMSnapshotInfo(BaseImageVmIdX vmIdX, List<InventorySnapshotNode> inventoryVMNodes,String snapshotId) {
        VirtualCenterIdX vcIdX = vmIdX.getVirtualCenterId();
        List<BaseImageSnapshot.BaseImageSnapshotInfo> vmList = new ArrayList<>();
        for (InventorySnapshotNode node : inventoryVMNodes) {

            // The id combines the VM id, the node's snapshot path and the node id, and is what the
            // filter below compares.
            BaseImageSnapshotIdX snapshotIdX = new BaseImageSnapshotIdX(vmIdX, node.getPath(), node.getId());

            // if we are looking for specific snapshot skip the ones whose ids do not match
            if ((snapshotId != null) && (!snapshotIdX.getId().equals(snapshotId)) && (!snapshotIdX.getInternalId().equals(snapshotId))) {
                continue;
            }

            BaseImageSnapshot.BaseImageSnapshotInfo item = new BaseImageSnapshot.BaseImageSnapshotInfo();
            item.setName(node.getName());
            item.setPath(node.getPath());
            item.setId(snapshotIdX);
            item.setVirtualCenter(vcIdX);
            if (node.getConfig() != null) {
                int versionInt = VCUtils.getVmVersionInt(node.getConfig().getVersion());
                // A negative parsed version is stored as null instead of a number, so the hardware
                // version is left unset.
                item.setHardwareVersion(versionInt < 0 ? null : Integer.valueOf(versionInt));
            }
            item.setDescription(node.getDescription());

            // The node's creation Date is wrapped in a Calendar in the default time zone, as the
            // info type expects.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(node.getCreateTime());
            item.setCreateTime(calendar);

            item.setVGPUType(node.getGRIDvGPUType());

            VirtualMachineConfigInfo config = node.getConfig();

            // Bypass defaults to true, so a snapshot without the bypass key gets no scan
            // percentage or ready-to-clone values.
            boolean carbonBlackByPass = true;
            boolean carbonBlackReadyToClone = false;
            int carbonBlackScanPercentage=0;
            if (config != null) {
                List<OptionValue> options = config.getExtraConfig();

                if (options!= null && options.size() > 0) {
                    for (OptionValue option : options) {
                        String key = option.getKey();
                        Object value = option.getValue();
                        // Only non-empty values count; an empty value leaves the default.
                        // Boolean.valueOf yields true only for "true" in any case.
                        if (CARBONBLACK_GUESTINFO_BYPASS.equalsIgnoreCase(key) && StringUtils.isNotEmpty((String)value)) {                        	
                            carbonBlackByPass = Boolean.valueOf((String)value);
                            // Once bypass is true, the remaining keys do not matter, because the
                            // values below are only set when bypass is false.
                            if (carbonBlackByPass) {
                            	//si esta indicado que se hace el bypass, no es necesario continuar
                                break;
                            }
                            
                        } else if (CARBONBLACK_GUESTINFO_READYTOCLONE.equalsIgnoreCase(key) && StringUtils.isNotEmpty((String)value)) {                        	
                            carbonBlackReadyToClone = Boolean.valueOf((String)value);
                            
                        } else if (CARBONBLACK_GUESTINFO_SCAN_STATUS.equalsIgnoreCase(key) && StringUtils.isNotEmpty((String)value)) {
                        	// A value that is not a decimal integer throws NumberFormatException
                        	// out of this method.
                        	carbonBlackScanPercentage = Integer.parseInt((String)value);
                        }
                    }
                }
                // With bypass "false", for example a scan status of "40" and ready-to-clone
                // "true", the item gets 40 and true; keys that are missing leave 0 and false.
                if(!carbonBlackByPass) {
                	
                	item.setCarbonBlackScanPercentage(carbonBlackScanPercentage);
                	item.setCarbonBlackReadyToClone(carbonBlackReadyToClone);
                }


                ResourceAllocationInfo memInfo = config.getMemoryAllocation();
                if (memInfo != null) {
                    item.setMemoryReservationMB(memInfo.getReservation());
                }
                VirtualHardware hardware = config.getHardware();
                if (hardware != null) {
                    item.setMemoryMB(hardware.getMemoryMB());
                    item.setNumCPU(hardware.getNumCPU());
                    item.setNumCoresPerSocket(hardware.getNumCoresPerSocket());
                    // The disk size is a total over the virtual disks, computed by VCUtil from the
                    // hardware description.
                    item.setDiskSizeInBytes(VCUtil.getTotalVirtualDiskSizeInBytes(hardware));
                    VirtualMachineVideoCard currVideoCard = VCUtil.getVirtualMachineVideoCard(hardware);
                    if (currVideoCard != null) {
                        int monitors = currVideoCard.getNumDisplays();
                        long totalVideoMemoryKB = currVideoCard.getVideoRamSizeInKB();
                        // Converts KB to MB rounded to two decimals: 12345 KB gives 12.0556, times
                        // 100 is 1205.56, which rounds to 1206, so the result is 12.06.
                        double totalVideoMemoryMB = Math.round(totalVideoMemoryKB/1024.0 * 100)/100.0;
                        // The maximum per-monitor resolution is derived from the monitor count and
                        // the rounded video memory.
                        String resolution  = VcDisplayResolutions.findMaxResolution(monitors, totalVideoMemoryMB);
                        item.setMaxResolutionOfAnyOneMonitor(resolution);
                        item.setTotalVideoMemoryMB(totalVideoMemoryMB);
                        item.setMaxNumberOfMonitors(monitors);
                        item.setEnable3DSupport(currVideoCard.isEnable3DSupport());
                        // The renderer is only recorded, upper-cased, when 3D support is enabled.
                        if (item.enable3DSupport) {
                            item.setRenderer3D(currVideoCard.getUse3DRenderer().toUpperCase());
                        }
                    }
                }
            }

            BaseImageSnapshot.BaseImageSnapshotIncompatibleReasons reasons = new BaseImageSnapshot.BaseImageSnapshotIncompatibleReasons();
            item.setIncompatibleReasons(reasons);
            // Each flag is true only when the node's reason set contains the matching
            // IncompatibleReason value.
            reasons.poweredOn = node.getIncompatibleReasons().contains(InventorySnapshotNode.IncompatibleReason.NOT_POWERED_OFF);
            reasons.incompatibleInstantCloneVmHwVersion = node.getIncompatibleReasons().contains(InventorySnapshotNode.IncompatibleReason
                    .INSTANT_CLONE_INCOMPATIBLE_VM_HW_VER);
            // refId is the raw value of the snapshot's managed object reference.
            item.setRefId(node.getMor().getValue());
            vmList.add(item);
        }
        return vmList;
    }
}
