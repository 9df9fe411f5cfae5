package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.objects.SVIPersistentDiskSpec;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.MachineState;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.desktoptracker.SessionInformation;
import com.vmware.vdi.desktoptracker.VmInformation;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.sessionclientapi.SessionType;
import com.vmware.vdi.vcsupport25.VcDisplayResolutions;
import com.vmware.vdi.vcwrapper.InventorySnapshotNode;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterUtil;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineVideoCard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class is designed to contain some static utility methods related with
 * the POOL which cannot be defined in <code>PoolIdX</code> class.
 */

public class DesktopManagerUtil {

    private static final Logger log = Logger.getLogger(DesktopManagerUtil.class);

    private final DesktopIdX desktopIdX;
    private final DALObjectStore.DALPartialObject desktopPO;

    private DALObjectStore serverDNsObjectStore;
    private DALObjectStore nonRDSServerGroupObjectStore;

    // Reserved character list for validating the given Vm name.
    // These characters are not allowed in creating Vm names
    private static final char[] VM_NAME_INVALID_CHARS = { '#', ',', '+', '"', '\\', '/', '<', '>', ';'};

    public DesktopManagerUtil(DALContext dalCtx, DesktopIdX desktopIdX) {
        this.desktopIdX = desktopIdX;
        // Only these attributes are loaded into desktopPO, so the instance getters can read only
        // these. A new getter needs its attribute added here.
        Collection<AttrDefn<?>> attrDefns = AttrDefn.asList(DesktopEntityDefinition.A_LDAP_ONLY_POOL_TYPE,
                                                            DesktopEntityDefinition.A_LDAP_ONLY_POOL_ASSIGNMENT,
                                                            DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE,

                                                            DesktopEntityDefinition.SVI_PERSISTENT_DISK_SPEC,

                                                            DesktopEntityDefinition.ICE_PENDING_PARENT_VM_PATH,
                                                            DesktopEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_PATH,

                                                            DesktopEntityDefinition.IM_PENDING_STREAM_ID,
                                                            DesktopEntityDefinition.IM_PENDING_TAG_ID,

                                                            DesktopEntityDefinition.CLOUD_MANAGED,

                                                            DesktopEntityDefinition.ALLOW_MULTIPLE_ASSIGNMENTS);

        DALObjectStore desktopLdapObjectStore = LocalLDAPObjectStoreFactories.POOL.createObjectStore(dalCtx,
                attrDefns);
        this.serverDNsObjectStore = DesktopEntityDefinition.POOL_INFO_MACHINE_DNS.getObjectStore(dalCtx);
        // The partial object is fetched by the desktop's internal id.
        this.desktopPO = desktopLdapObjectStore.get(desktopIdX.getInternalId());

        this.nonRDSServerGroupObjectStore = LocalLDAPObjectStoreFactories.POOL.createObjectStore(dalCtx,
                                                                                                DesktopEntityDefinition.poolAttrDefns);
    }

    /**
     * This constructor leaves both object stores null. Only the desktopPO-based getters and the
     * pool-tracker methods work with it.
     */
    public DesktopManagerUtil(DALObjectStore.DALPartialObject desktopPO) {
        this.desktopIdX = new DesktopIdX(desktopPO.getObjectId());
        this.desktopPO = desktopPO;
    }

    /**
     * desktopPO and desktopIdX are null here, so any getter that reads desktopPO throws
     * NullPointerException.
     */
    public DesktopManagerUtil(DALContext dalCtx) {
        this.serverDNsObjectStore = DesktopEntityDefinition.POOL_INFO_MACHINE_DNS.getObjectStore(dalCtx);
        this.desktopIdX = null;
        this.desktopPO = null;

        this.nonRDSServerGroupObjectStore = LocalLDAPObjectStoreFactories.POOL.createObjectStore(dalCtx,
                                                                                                DesktopEntityDefinition.poolAttrDefns);
    }

    public DesktopIdX getDesktopIdX() {
        return this.desktopIdX;
    }

    /**
     * Returns whether the desktop is "AUTOMATED" type or not
     *
     * @return true if the desktop is AUTOMATED type; false otherwise
     */
    public boolean isAutomatedType() {
        // The constant is compared first, so an absent attribute gives false rather than throwing.
        return "AUTOMATED".equals(desktopPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_TYPE));
    }

    /**
     * Returns whether the desktop is "MANUAL" type or not
     *
     * @return true if the desktop is MANUAL type; false otherwise
     */
    public boolean isManualType() {
        return "MANUAL".equals(desktopPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_TYPE));
    }

    /**
     * Returns whether the desktop is "RDS" type or not
     *
     * @return true if the desktop is RDS type; false otherwise
     */
    public boolean isRDSType() {
        return "RDS".equals(desktopPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_TYPE));
    }

    /**
     * Returns whether the desktop is "VIRTUAL_CENTER" source type or not
     *
     * @return true if the desktop is VIRTUAL_CENTER source type; false otherwise
     */
    public boolean isVirtualCenterSourceType() {
        return "VIRTUAL_CENTER".equals(desktopPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE));
    }

    /**
     * Returns whether the desktop is "VIEW_COMPOSER" source type or not
     *
     * @return true if the desktop is VIEW_COMPOSER source type; false otherwise
     */
    public boolean isViewComposerSourceType() {
        return "VIEW_COMPOSER".equals(desktopPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE));
    }

    /**
     * Returns whether the desktop is "INSTANT_CLONE_ENGINE" source type or not
     *
     * @return true if the desktop is INSTANT_CLONE_ENGINE source type; false otherwise
     */
    public boolean isInstantCloneEngineSourceType() {
        return "INSTANT_CLONE_ENGINE".equals(desktopPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE));
    }

    /**
     * Returns whether the desktop is "AWS_CORE" source type or not
     *
     * @return true if the desktop is AWS_CORE source type; false otherwise
     */
    public boolean isAWSCoreSourceType() {
        return "AWS_CORE".equals(desktopPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE));
    }

    /**
     * Returns whether the desktop is full-clone type or not
     *
     * @return true if the desktop is full-clone type; false otherwise
     */
    public boolean isFullCloneType() {
        // Full clone here means an AUTOMATED pool type combined with a VIRTUAL_CENTER source.
        return isAutomatedType() && isVirtualCenterSourceType();
    }

    /**
     * Returns the source type for the pool
     *
     * @return String source type for the pool
     */
    public String getSourceType() {
        return desktopPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE);
    }

    /**
     * Returns the pending parent vm path for the pool
     *
     * @return String pending parent vm path for the pool
     */
    public String getPendingParentVmPath() {
        return desktopPO.get(DesktopEntityDefinition.ICE_PENDING_PARENT_VM_PATH);
    }

    /**
     * Returns the pending parent vm snapshot path for the pool
     *
     * @return String pending parent vm snapshot path for the pool
     */
    public String getPendingParentVmSnapshotPath() {
        return desktopPO.get(DesktopEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_PATH);
    }

    /**
     * Returns the pending IM stream id for the pool
     *
     * @return ImageManagementStreamId the pending IM stream id for the pool
     */
    public ImageManagementStreamId getPendingImageManagementStream() {
        return desktopPO.get(DesktopEntityDefinition.IM_PENDING_STREAM_ID);
    }

    /**
     * Returns the pending IM tag id for the pool
     *
     * @return ImageManagementTagId the pending IM tag id for the pool
     */
    public ImageManagementTagId getPendingImageManagementTag() {
        return desktopPO.get(DesktopEntityDefinition.IM_PENDING_TAG_ID);
    }

    /**
     * Returns whether the desktop is "RDS" source type or not
     *
     * @return true if the desktop is RDS source type; false otherwise
     */
    public boolean isRDSSourceType() {
        return "RDS".equals(desktopPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE));
    }

    /**
     * Returns whether the desktop is "UNMANAGED" source type or not
     *
     * @return true if the desktop is UNMANAGED source type; false otherwise
     */
    public boolean isUnmanagedSourceType() {
        return "UNMANAGED".equals(desktopPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE));
    }

    /**
     * Returns whether the desktop is "DEDICATED" user assignment type or not
     *
     * @return true if the desktop is DEDICATED user assignment type; false otherwise
     */
    public boolean isDedicatedUserAssignment() {
        return "DEDICATED".equals(desktopPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_ASSIGNMENT));
    }

    /**
     * Returns whether the desktop is "FLOATING" user assignment type or not
     *
     * @return true if the desktop is FLOATING user assignment type; false otherwise
     */
    public boolean isFloatingUserAssignment() {
        return "FLOATING".equals(desktopPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_ASSIGNMENT));
    }

    public boolean isCloudManaged() {
        // Null or FALSE both give false.
        return BooleanUtils.isTrue((Boolean) desktopPO.get(DesktopEntityDefinition.CLOUD_MANAGED));
    }

    /**
     * Returns whether this desktop allows users to have more than one
     * assignments (desktops)
     *
     * @return true if the desktop can be assigned multiple desktops; false
     *         otherwise
     */
    public boolean isAllowMultipleAssignments() {
        // The value is unboxed directly, so an absent attribute throws NullPointerException. In
        // isCloudManaged, BooleanUtils.isTrue treats null as false.
        return (Boolean) desktopPO.get(DesktopEntityDefinition.ALLOW_MULTIPLE_ASSIGNMENTS);
    }

    /**
     * Returns whether the desktop is configured to use redirect-windows-profile
     *
     * @return true if the desktop is configured to use
     *         redirect-windows-profile; false otherwise
     */
    public boolean isRedirectWindowsProfile() {
        // Each entry is parsed as an SVIPersistentDiskSpec. The first one whose usage is
        // "UserProfile" makes the result true, and a null or empty list gives false.
        List<String> diskList = desktopPO.get(DesktopEntityDefinition.SVI_PERSISTENT_DISK_SPEC);
        if (diskList == null || diskList.isEmpty()) {
            return false;
        }
        for (String disk : diskList) {
            SVIPersistentDiskSpec diskSpec = new SVIPersistentDiskSpec(disk);
            if ("UserProfile".equals(diskSpec.getDiskUsage())) {
                return true;
            }
        }
        return false;
    }

    public static String convertResolutionNameToDimension(final String name) {
        switch (name) {
        case "WUXGA":
            return "1920x1200";
        case "WSXGA_PLUS":
            return "1680x1050";
        case "WQXGA":
            return "2560x1600";
        case "UHD":
            return "3840x2160";
        case "UHD_5K":
            return "5120x2880";
        case "UHD_8K":
            return "7680x4320";
        }

        //should not go here
        log.debug("Unknown monitor resolution name: " + name);
        // Any unknown name falls back to the WUXGA dimension, 1920x1200. The recursion ends after
        // one step because "WUXGA" is matched by the switch. A null name throws
        // NullPointerException, because a String switch cannot take null.
        return convertResolutionNameToDimension("WUXGA");
    }

    public static String convertResolutionDimensionToName(final String dimension) {
        switch (dimension) {
        case "1920x1200":
            return "WUXGA";
        case "1680x1050":
            return "WSXGA_PLUS";
        case "2560x1600":
            return "WQXGA";
        case "3840x2160":
            return "UHD";
        case "5120x2880":
            return "UHD_5K";
        case "7680x4320":
            return "UHD_8K";
        }

        //should not go here
        log.debug("Unknown monitor resolution dimension: " + dimension);
        // An unknown dimension maps to "WUXGA". For the six listed pairs this method and
        // convertResolutionNameToDimension are exact inverses, so a new resolution has to be added
        // to both.
        return "WUXGA";
    }

    /**
     * Reads the display count and video RAM of the first video card in the named snapshot and
     * derives the maximum resolution from them. A VC with no record gives a not-found fault; every
     * other lookup failure along the way is turned into an unexpected fault.
     */
    public static Map<String, String> getSvgaSettings (final String snapshotPath, final VirtualCenterIdX vcIdX, final String vmMoId) {
        VC vc = VirtualCenterUtil.getAdamVCWithDefaultContext(vcIdX);
        IVirtualCenter virtualCenter = new VirtualCenter();

        //Get the snapshot list for the vm
        List<InventorySnapshotNode> snapshotList = new ArrayList<>();
        try {
            snapshotList = virtualCenter.getSnapshotListForVM(vc, vmMoId);
        }
        catch (VCServerException e) {
            log.error("Failed to get snapshot list for VM : ", e);
            throw FaultUtil.createUnexpectedFault("Failed to get the snapshot list for VM ", snapshotPath);
        }
        catch (VCUnexpectedFault e) {
            throw FaultUtil.createUnexpectedFault(e);
        }

        //Take the snapshot that matched given snapshot path
        InventorySnapshotNode snapshot = null;
        // A null or empty snapshot list and a path that matches no snapshot both end in an
        // unexpected fault. No partial result is ever returned.
        if (snapshotList != null && !snapshotList.isEmpty()) {
            String tempPath;
            for (InventorySnapshotNode curSnapshot : snapshotList) {
                tempPath = curSnapshot.getPath();
                // The match is exact and case-sensitive, and the first matching snapshot wins. A
                // null snapshotPath throws NullPointerException here once the list is non-empty.
                if (snapshotPath.equals(tempPath)) {
                    snapshot = curSnapshot;
                    break;
                }
            }

            if (snapshot == null) {
                throw FaultUtil.createUnexpectedFault("Failed to find the snapshot with path %s.", snapshotPath);
            }

        } else {
            log.error("Snapshot list is null or empty for VM : {}", vmMoId);
            throw FaultUtil.createUnexpectedFault("No snapshot with path %s", snapshotPath);
        }

        //Retrieve the config of chosen snapshot
        VirtualMachineConfigInfo config = snapshot.getConfig();
        if (config == null) {
            throw FaultUtil.createUnexpectedFault("Failed to get the config from snapshot with path %s.", snapshotPath);
        }

        //Retrieve the hardware of chosen snapshot
        VirtualHardware hardware = config.getHardware();
        if (hardware == null) {
            throw FaultUtil.createUnexpectedFault("Failed to get the hardware from snapshot with path %s.", snapshotPath);
        }

        //Retrieve all the devices of chosen snapshot
        List<VirtualDevice> devices = hardware.getDevice();
        if (devices == null) {
            throw FaultUtil.createUnexpectedFault("Failed to get the devices from snapshot with path %s.", snapshotPath);
        }

        //Retrieve the svga related information of chosen snapshot and filter down the results to a MAP
        VirtualMachineVideoCard currVideoCard = null;
        // Only the first video card in the device list is used; any later ones are ignored.
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualMachineVideoCard) {
                currVideoCard = (VirtualMachineVideoCard) device;
                break;
            }
        }

        if (currVideoCard == null) {
            throw FaultUtil.createUnexpectedFault("Failed to get the video card from snapshot with path %s.", snapshotPath);
        }

        //Only monitors, vRAM and resolution are returned.
        int currVram = currVideoCard.getNumDisplays();
        long vRamSizeinKB = currVideoCard.getVideoRamSizeInKB();
        // Rounds to two decimal places in MB, for example 100000 KB / 1024 = 97.65625, times 100
        // is 9765.625, rounded to 9766, divided by 100 gives 97.66. This MB value is used only for
        // the resolution lookup.
        double vRamSizeinMB = Math.round(((vRamSizeinKB / 1024.0) * 100)) / 100.0;

        String resolution = VcDisplayResolutions.findMaxResolution(currVram, vRamSizeinMB);

        Map<String, String> result = new HashMap<>();
        result.put("MONITORS", String.valueOf(currVram));
        // VRAM is reported in KB, the raw value from the video card, not the rounded MB figure.
        result.put("VRAM", String.valueOf(vRamSizeinKB));
        result.put("RESOLUTION", resolution);

        return result;
    }

    /** Validate the given name for the on demand created VM name
     * @param name the VM name to validate
     * @return true if the given name pass all VM name validation rules
     */
    public static boolean validateOnRequestVmName(String name) {
        try {
            // Both checks must pass. If the ADAM name check throws, the result is false instead of
            // a propagated exception.
            Utility.validateAdamNameString(name);
            return validateComputerName(name);
        }
        catch (ADAMServerException e) {
            return false;
        }
    }

    private static boolean validateComputerName(String name) {
        boolean result = false;
        // The name must be non-null and non-empty and contain none of the reserved characters. It
        // must also not be all whitespace, all digits or all dots. For example "123" and "..." are
        // rejected, while "12a" and "a.b" pass.
        if (!StringUtils.isEmpty(name)
                && StringUtils.containsNone(name, VM_NAME_INVALID_CHARS)
                && !StringUtils.isWhitespace(name)
                && !StringUtils.isNumeric(name)
                && !name.matches("^\\.+$")) {  // names made only of dots are rejected
            result = true;
        }
        return result;
    }

    public Set<String> getMachineDNs(String desktopDN) {
        PoolInformation pool = DesktopTracker.getInstance().getPoolInformation(desktopDN);
        if (null == pool) {
            if (log.isDebugEnabled()) {
                log.debug("Could not retrieve pool with DN: " + desktopDN);
            }
            return Collections.emptySet();
        }
        Set<String> selectedMachines = new HashSet<String>();
        // If the read lock cannot be taken, an empty set is returned without logging anything.
        if (pool.lockForRead()) {
            Set<MachineInformation> allMachines = null;
            try {
                allMachines = pool.getMachines();
            } finally {
                // The lock is released in finally so that an exception from getMachines does not
                // leave it held.
                pool.releaseReadLock();
            }
            for (MachineInformation m : allMachines) {
                selectedMachines.add(m.getNormalizedItemDn());
            }
        }
        return selectedMachines;
    }

    /* Get all powered on and enabled machines  in the pool
     * which has the same source image and svi-vm-snapshot as
     * the pool definition. In case all the VM's are powered off
     * gets all the machines in the pool.
     */
    public Set<String> getMachinesForAutomatedVdiPool(String desktopDN) {
        // Returns only the VMs matching the filter. If none match, it falls back to every machine
        // in the pool. That fallback runs only when the read lock was taken; if locking fails, the
        // result is an empty set.
        PoolInformation pool = DesktopTracker.getInstance().getPoolInformation(desktopDN);
        if (null == pool) {
            if (log.isDebugEnabled()) {
                log.debug("Could not retrieve pool with DN: " + desktopDN);
            }
            return Collections.emptySet();
        }

        Set<String> latestImageVms = new HashSet<String>();
        if (pool.lockForRead()) {
            Set<VmInformation> allVms = null;
            try {
                allVms = pool.getVms();
            }
            finally {
                pool.releaseReadLock();
            }

            if (allVms != null) {
                for (VmInformation vmInfo : allVms) {
                    // get all powered on and enabled  machines which has the same source image and svi vm snapshot as Pool definition
                    try {
                        if (!vmInfo.isDisabledByAdmin() && vmInfo.isPoweredOn() &&
                                StringUtils.equals(pool.getSviVmParentVM(),vmInfo.getSviVmParentVM()) &&
                                StringUtils.equals(pool.getSviVmSnapshot(),vmInfo.getSviVmSnapshot())) {
                            latestImageVms.add(vmInfo.getNormalizedItemDn());
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug("Ignoring machine {} with DN {} which has been marked as disabled",
                                        vmInfo.getName(), vmInfo.getNormalizedItemDn());
                            }
                        }
                    } catch (Exception e) {
                        log.debug("Error in getting Vm's ");
                    }
                }
            }

            if (latestImageVms.size() == 0) {
                // Looks up the pool again and takes its read lock a second time. This happens
                // after the first lock has already been released.
                return getMachineDNs(desktopDN);
            }
        }

        return latestImageVms;
    }
    
    public AccessGroupIdX getDesktopFolderId(String desktopDN) {
        try {
            PoolInformation pool = DesktopTracker.getInstance().getPoolInformation(desktopDN);
            if (pool == null) {
                throw FaultUtil.createEntityNotFound(new DesktopIdX(LocalLDAPObjectStoreFactories.POOL.getObjectId(desktopDN)),
                                                     "Requested desktop does not exist");
            }
            String folderDN = pool.getAdminFolderDN();
            return new AccessGroupIdX(folderDN);
        } catch (ObjectNotFound ex) {
            // ObjectNotFound is reported as a not-found fault for this desktop's id. When built
            // with the DALContext-only constructor, that id is null.
            throw FaultUtil.createEntityNotFound(this.desktopIdX, "Requested desktop does not exist");
        }
    }

    public static boolean isAppRemotingEnabled(String supportedSessionType) {
        // A null session type means false. Any other value except "DESKTOP", compared
        // case-insensitively, means true, so "APPLICATION" gives true and "desktop" gives false.
        return (supportedSessionType != null && !"DESKTOP".equalsIgnoreCase(supportedSessionType));
    }

    /**
     * Counts only sessions of the given type that are connected or disconnected. A missing pool or
     * a failed read lock both give 0. Machines with no current state are skipped.
     */
    public static int getSessionCount(String serverGroupCN, SessionType type) {
        // The server group CN is turned into a pool DN before the tracker lookup.
        PoolInformation poolInfo = DesktopTracker.getInstance().getPoolInformation(LocalLDAPObjectStoreFactories.POOL.getDN(serverGroupCN));
        int numSessions = 0;
        if (poolInfo != null) {
            if (!poolInfo.lockForRead()) {
                log.error("Fail to lock pool {} for read in getSessionCount", poolInfo.getName() );
                return 0;
            }
            Set<MachineInformation> machines;
            try {
                machines = poolInfo.getMachines();
            } finally {
                poolInfo.releaseReadLock();
            }
            for (MachineInformation mi : machines) {
                MachineState machineState = mi.getCurrentState();
                if (machineState == null) {
                   continue;
                }
                for (SessionInformation session : machineState.getSessions()) {
                    if (session.isConnectedOrDisconnected() && type == session.getSessionType()) {
                        ++numSessions;
                    }
                }
            }
        }
        return numSessions;
    }

}
