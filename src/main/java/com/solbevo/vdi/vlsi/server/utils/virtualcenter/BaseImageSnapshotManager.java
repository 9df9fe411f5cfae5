/*
 * Lists the snapshots of a base image VM. The instance list checks privileges and delegates to the
 * static list, which resolves the VC record through AdamVCManager and fetches snapshot nodes
 * through VirtualCenter. extractVMSnapshotInfo then turns each node into a BaseImageSnapshotInfo,
 * optionally keeping only one requested snapshot. A missing VC becomes an entity-not-found fault
 * and VC errors become unexpected faults.
 */
package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

import com.solbevo.vdi.adamwrapper.adam.AdamVCManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.exceptions.VCServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.VCUtils;
import com.solbevo.vdi.vcsupport25.VcDisplayResolutions;
import com.solbevo.vdi.vcwrapper.InventorySnapshotNode;
import com.solbevo.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.solbevo.vdi.vcwrapper.util.VCUtil;
import com.solbevo.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageSnapshot;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.BaseImageSnapshotIdX;
import com.solbevo.vdi.vlsi.server.entity.BaseImageVmIdX;
import com.solbevo.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.solbevo.vdi.vlsi.server.vcwrapper.VirtualCenter;
import com.solbevo.vim25hic.OptionValue;
import com.solbevo.vim25hic.ResourceAllocationInfo;
import com.solbevo.vim25hic.VirtualHardware;
import com.solbevo.vim25hic.VirtualMachineConfigInfo;
import com.solbevo.vim25hic.VirtualMachineVideoCard;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class BaseImageSnapshotManager {

    private static final Logger log = Logger.getLogger(BaseImageSnapshotManager.class);
    /**
     * Supplies the caller's privileges and VDI context; only the instance list uses it, while the
     * static methods take a VDIContext directly.
     */
    private final ViewAPIContext apiCtx;

    /**
     * Guest info keys read from the snapshot's extra config; they are compared case-insensitively
     * in extractVMSnapshotInfo.
     */
    private static final String CARBONBLACK_GUESTINFO_BYPASS = "guestinfo.Cb.Sensor.bypass";
    private static final String CARBONBLACK_GUESTINFO_READYTOCLONE = "guestinfo.Cb.Readytoclone";
    private static final String CARBONBLACK_GUESTINFO_SCAN_STATUS = "guestinfo.Cb.BackgroundScan.status";

    public BaseImageSnapshotManager(ViewAPIContext apiCtx) {
        this.apiCtx = apiCtx;
    }

    public BaseImageSnapshot.BaseImageSnapshotInfo[] list(BaseImageVmId vmId) {
        // Either GLOBAL_CONFIG_VIEW or VC_CONFIG_VIEW is enough; the check runs before any VC
        // lookup.
        PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
                "Insufficient permission to perform operation");
        BaseImageVmIdX vmIdX = new BaseImageVmIdX(vmId);
        List<BaseImageSnapshot.BaseImageSnapshotInfo> retVal = BaseImageSnapshotManager.list(apiCtx.getVDIContext(), vmIdX);
        // An empty list from the static list becomes an empty array, not null.
        return retVal.toArray(new BaseImageSnapshot.BaseImageSnapshotInfo[retVal.size()]);
    }

    public static List<BaseImageSnapshot.BaseImageSnapshotInfo> list(VDIContext vdiCtx, BaseImageVmIdX vmIdX) {
        // A null snapshotId disables filtering, so every snapshot node is returned.
        return list(vdiCtx, vmIdX, null);
    }

    public static List<BaseImageSnapshot.BaseImageSnapshotInfo> list(VDIContext vdiCtx, BaseImageVmIdX vmIdX, String snapshotId) {
        VirtualCenterIdX serverEntityId = vmIdX.getVirtualCenterId();

        String vcInternalId = serverEntityId.getInternalId();
        VC vc = null;
        try {
            vc = (VC) AdamVCManager.getInstance().getById(vdiCtx, vcInternalId);
        } catch (ADAMServerException ex) {
            // A directory lookup failure is reported the same way as a missing VC, as entity not
            // found.
            throw FaultUtil.createEntityNotFound(serverEntityId, "Requested entity does not exist");
        }
        if (vc == null) {
            if (log.isDebugEnabled()) {
                log.debug("no such Vc: " + vcInternalId);
            }
            throw FaultUtil.createEntityNotFound(serverEntityId, "Requested entity does not exist");
        }
        IVirtualCenter virtualCenter = new VirtualCenter();
        try {
            List<InventorySnapshotNode> inventoryVMNodes = virtualCenter.getSnapshotListForVM(vc, vmIdX.getVmMoid());
            // A null node list from the VC is treated as no snapshots and yields an empty list
            // rather than a fault.
            if (inventoryVMNodes == null) {
                return Collections.emptyList();
            }
            List<BaseImageSnapshot.BaseImageSnapshotInfo> vmSnapshotInfoList = extractVMSnapshotInfo(vmIdX, inventoryVMNodes, snapshotId);
            return vmSnapshotInfoList;
        } catch (VCServerException ex) {
            // VCServerException keeps a fixed message, while VCUnexpectedFault is wrapped with its
            // own details.
            throw FaultUtil.createUnexpectedFault(ex, "Unexpected exception while fetching VM snapshots from the virtual center.");
        } catch (VCUnexpectedFault x) {
            throw FaultUtil.createUnexpectedFault(x);
        }
    }

    private static List<BaseImageSnapshot.BaseImageSnapshotInfo> extractVMSnapshotInfo(BaseImageVmIdX vmIdX, List<InventorySnapshotNode> inventoryVMNodes, String snapshotId) {
        VirtualCenterIdX vcIdX = vmIdX.getVirtualCenterId();
        List<BaseImageSnapshot.BaseImageSnapshotInfo> vmList = new ArrayList<>();
        for (InventorySnapshotNode node : inventoryVMNodes) {
            // The snapshot id combines the VM id, the node path and the node id, and its id and
            // internal id are what the filter below compares.
            BaseImageSnapshotIdX snapshotIdX = new BaseImageSnapshotIdX(vmIdX, node.getPath(), node.getId());
            // A node is kept when snapshotId matches either the public id or the internal id of
            // its snapshot id.
            if (snapshotId != null && !snapshotIdX.getId().equals(snapshotId) && !snapshotIdX.getInternalId().equals(snapshotId)) {
                continue;
            }
            BaseImageSnapshot.BaseImageSnapshotInfo item = new BaseImageSnapshot.BaseImageSnapshotInfo();
            item.setName(node.getName());
            String snapshotPath = node.getPath();
            if (snapshotPath != null) {
                // The path is URL-decoded as UTF-8, so "a%20b" becomes "a b" and a "+" also
                // becomes a space; a null path is stored unchanged.
                String decodedSnapshotPath = URLDecoder.decode(snapshotPath, StandardCharsets.UTF_8);
                item.setPath(decodedSnapshotPath);
            } else {
                item.setPath(snapshotPath);
            }
            item.setId(snapshotIdX);
            item.setVirtualCenter(vcIdX);
            if (node.getConfig() != null) {
                int versionInt = VCUtils.getVmVersionInt(node.getConfig().getVersion());
                // A negative version number from VCUtils is reported as a null hardware version.
                item.setHardwareVersion(versionInt < 0 ? null : Integer.valueOf(versionInt));
            }
            item.setDescription(node.getDescription());
            // The creation time is wrapped in a GregorianCalendar with a US locale for the API
            // type.
            Calendar calendar = new GregorianCalendar(Locale.US);
            calendar.setTime(node.getCreateTime());
            item.setCreateTime(calendar);
            item.setVGPUType(node.getGRIDvGPUType());
            VirtualMachineConfigInfo config = node.getConfig();
            List<OptionValue> options = config != null ? config.getExtraConfig() : null;

            // Bypass defaults to true, so the scan fields are reported only when a bypass key with
            // a non-empty value other than "true" in any case is found. For example, "FALSE" turns
            // bypass off, while "True" turns it on.
            boolean carbonBlackByPass = true;
            boolean carbonBlackReadyToClone = false;
            int carbonBlackScanPercentage = 0;

            if (options != null && options.size() > 0) {
                for (OptionValue option : options) {
                    String key = option.getKey();
                    Object value = option.getValue();
                    if (CARBONBLACK_GUESTINFO_BYPASS.equalsIgnoreCase(key) && StringUtils.isNotEmpty((String) value)) {
                        carbonBlackByPass = Boolean.valueOf((String) value);
                        if (carbonBlackByPass) {
                            // Once bypass is on, the other keys no longer matter, so the loop
                            // stops early; ready-to-clone and scan values seen before this point
                            // are then not reported.
                            break;
                        }
                    } else if (CARBONBLACK_GUESTINFO_READYTOCLONE.equalsIgnoreCase(key) && StringUtils.isNotEmpty((String) value)) {
                        carbonBlackReadyToClone = Boolean.valueOf((String) value);
                    } else if (CARBONBLACK_GUESTINFO_SCAN_STATUS.equalsIgnoreCase(key) && StringUtils.isNotEmpty((String) value)) {
                        // The scan status value must be a plain integer string such as "42"; a
                        // non-numeric value throws NumberFormatException, which is not caught in
                        // this class.
                        carbonBlackScanPercentage = Integer.parseInt((String) value);
                    }
                }
            }
            if (!carbonBlackByPass) {
                item.setCarbonBlackScanPercentage(carbonBlackScanPercentage);
                item.setCarbonBlackReadyToClone(carbonBlackReadyToClone);
            }
            if (config != null) {
                ResourceAllocationInfo memInfo = config.getMemoryAllocation();
                if (memInfo != null) {
                    // Reservation is set only when the config has memory allocation info;
                    // otherwise the field stays unset.
                    item.setMemoryReservationMB(memInfo.getReservation());
                }

                VirtualHardware hardware = config.getHardware();
                if (hardware != null) {
                    item.setMemoryMB(hardware.getMemoryMB());
                    item.setNumCPU(hardware.getNumCPU());
                    item.setNumCoresPerSocket(hardware.getNumCoresPerSocket());
                    // The disk size is the total across the VM's virtual disks, as computed by
                    // VCUtil from the hardware description.
                    item.setDiskSizeInBytes(VCUtil.getTotalVirtualDiskSizeInBytes(hardware));

                    VirtualMachineVideoCard currVideoCard = VCUtil.getVirtualMachineVideoCard(hardware);
                    if (currVideoCard != null) {
                        int monitors = currVideoCard.getNumDisplays();
                        long totalVideoMemoryKB = currVideoCard.getVideoRamSizeInKB();
                        //convert VRAM from KB to MB.
                        double totalVideoMemoryMB = (double) totalVideoMemoryKB / 1024;
                        // KB is divided by 1024 and rounded to two decimals. For example, 12000 KB
                        // gives 11.71875, times 100 is 1171.875, which rounds to 1172 and then
                        // becomes 11.72 MB.
                        totalVideoMemoryMB = Math.round(totalVideoMemoryMB * 100) / 100.0d;
                        // The maximum per-monitor resolution is derived from the monitor count and
                        // the rounded video memory.
                        String resolution = VcDisplayResolutions.findMaxResolution(monitors, totalVideoMemoryMB);
                        item.setMaxResolutionOfAnyOneMonitor(resolution);
                        item.setTotalVideoMemoryMB(totalVideoMemoryMB);
                        item.setMaxNumberOfMonitors(monitors);
                        item.setEnable3DSupport(currVideoCard.isEnable3DSupport());
                        // The 3D renderer name is uppercased and set only when 3D support is
                        // enabled.
                        if (item.enable3DSupport) {
                            item.setRenderer3D(currVideoCard.getUse3DRenderer().toUpperCase());
                        }
                    }
                }
            }

            BaseImageSnapshot.BaseImageSnapshotIncompatibleReasons reasons = new BaseImageSnapshot.BaseImageSnapshotIncompatibleReasons();
            // The reasons object is attached before its flags are set; because the item holds the
            // same object, the later assignments still appear on it.
            item.setIncompatibleReasons(reasons);
            // Each flag is true only if the node lists that incompatibility: not powered off, or a
            // VM hardware version that instant clones cannot use.
            reasons.poweredOn = node.getIncompatibleReasons().contains(InventorySnapshotNode.IncompatibleReason.NOT_POWERED_OFF);
            reasons.incompatibleInstantCloneVmHwVersion = node.getIncompatibleReasons().contains(InventorySnapshotNode.IncompatibleReason.INSTANT_CLONE_INCOMPATIBLE_VM_HW_VER);
            // refId is the raw value of the snapshot's managed object reference.
            item.setRefId(node.getMor().getValue());
            vmList.add(item);
        }
        return vmList;
    }
}
