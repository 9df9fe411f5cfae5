/*
 * Wraps one pool record read from the local LDAP pool store and answers questions about its type,
 * source, assignment mode and pending image settings, next to static helpers for monitor
 * resolutions, VM name checks, snapshot video settings and session counts. The constructor used
 * decides what state exists: the context-and-id one loads the record with a fixed attribute list
 * and opens two stores, the record one only holds the given record, and the context-only one
 * leaves the id and record null. Pool-level methods read live data from the DesktopTracker,
 * holding a pool's read lock only around the call that returns its machines or VMs and iterating
 * after release.
 */
package com.solbevo.vdi.vlsi.server.resources;

import static com.solbevo.vdi.vlsi.server.resources.DesktopEntityDefinition.ALLOW_MULTIPLE_ASSIGNMENTS;
import static com.solbevo.vdi.vlsi.server.resources.DesktopEntityDefinition.A_LDAP_ONLY_POOL_ASSIGNMENT;
import static com.solbevo.vdi.vlsi.server.resources.DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE;
import static com.solbevo.vdi.vlsi.server.resources.DesktopEntityDefinition.A_LDAP_ONLY_POOL_TYPE;
import static com.solbevo.vdi.vlsi.server.resources.DesktopEntityDefinition.CLOUD_MANAGED;
import static com.solbevo.vdi.vlsi.server.resources.DesktopEntityDefinition.ICE_PENDING_PARENT_VM_PATH;
import static com.solbevo.vdi.vlsi.server.resources.DesktopEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_PATH;
import static com.solbevo.vdi.vlsi.server.resources.DesktopEntityDefinition.IM_PENDING_STREAM_ID;
import static com.solbevo.vdi.vlsi.server.resources.DesktopEntityDefinition.IM_PENDING_TAG_ID;
import static com.solbevo.vdi.vlsi.server.resources.DesktopEntityDefinition.POOL_INFO_MACHINE_DNS;
import static com.solbevo.vdi.vlsi.server.resources.DesktopEntityDefinition.SVI_PERSISTENT_DISK_SPEC;
import static com.solbevo.vdi.vlsi.server.resources.DesktopEntityDefinition.poolAttrDefns;
import static org.apache.commons.lang3.StringUtils.containsNone;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNumeric;
import static org.apache.commons.lang3.StringUtils.isWhitespace;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.exceptions.VCServerException;
import com.solbevo.vdi.adamwrapper.objects.SVIPersistentDiskSpec;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALContext;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.MachineState;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.SessionInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.SessionType;
import com.solbevo.vdi.vcsupport25.VcDisplayResolutions;
import com.solbevo.vdi.vcwrapper.InventorySnapshotNode;
import com.solbevo.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.solbevo.vdi.vlsi.server.entity.AccessGroupIdX;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.utils.virtualcenter.VirtualCenterUtil;
import com.solbevo.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.solbevo.vdi.vlsi.server.vcwrapper.VirtualCenter;
import com.solbevo.vim25hic.VirtualDevice;
import com.solbevo.vim25hic.VirtualHardware;
import com.solbevo.vim25hic.VirtualMachineConfigInfo;
import com.solbevo.vim25hic.VirtualMachineVideoCard;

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

public class DesktopManagerUtil {

   private static final Logger log = Logger.getLogger(DesktopManagerUtil.class);

   /**
    * Null when built with the context-only constructor; getDesktopFolderId passes it on as is.
    */
   private final DesktopIdX desktopIdX;
   /**
    * Partial record holding only the attributes requested when it was loaded; null in the
    * context-only constructor, so every record-based query then throws NullPointerException.
    */
   private final DALObjectStore.DALPartialObject desktopPO;

   /**
    * Set by both context constructors and left null by the constructor that takes a ready record.
    */
   private DALObjectStore serverDNsObjectStore;

   private DALObjectStore nonRDSServerGroupObjectStore;

   /*
    * characters that should not be allowed in the VM name
    */
   private static final char[] VM_NAME_INVALID_CHARS = {'#', ',', '+', '"', '\\', '/', '<', '>', ';'};

   public DesktopManagerUtil(final DALContext dalCtx, final DesktopIdX desktopIdX) {
      this.desktopIdX = desktopIdX;
      // The record is fetched with exactly these ten attribute definitions, and each record getter
      // below reads one of them.
      final Collection<AttrDefn<?>> attrDefns = AttrDefn.asList(A_LDAP_ONLY_POOL_TYPE, A_LDAP_ONLY_POOL_ASSIGNMENT,
            A_LDAP_ONLY_POOL_SOURCE, SVI_PERSISTENT_DISK_SPEC, ICE_PENDING_PARENT_VM_PATH,
            ICE_PENDING_PARENT_VM_SNAPSHOT_PATH, IM_PENDING_STREAM_ID, IM_PENDING_TAG_ID, CLOUD_MANAGED,
            ALLOW_MULTIPLE_ASSIGNMENTS);
      final DALObjectStore desktopLdapObjectStore = LocalLDAPObjectStoreFactories.POOL.createObjectStore(dalCtx,
            attrDefns);
      this.serverDNsObjectStore = POOL_INFO_MACHINE_DNS.getObjectStore(dalCtx);
      // Looked up by the desktop's internal id rather than its DN.
      this.desktopPO = desktopLdapObjectStore.get(desktopIdX.getInternalId());

      this.nonRDSServerGroupObjectStore = LocalLDAPObjectStoreFactories.POOL.createObjectStore(dalCtx, poolAttrDefns);

   }

   /**
    * Takes a record the caller already loaded; the two object stores stay null here.
    */
   public DesktopManagerUtil(final DALObjectStore.DALPartialObject desktopPO) {
      this.desktopIdX = new DesktopIdX(desktopPO.getObjectId());
      this.desktopPO = desktopPO;
   }

   /**
    * For callers that only need the pool-level or static methods; record-based queries must not be
    * called on this instance.
    */
   public DesktopManagerUtil(final DALContext dalCtx) {
      this.serverDNsObjectStore = POOL_INFO_MACHINE_DNS.getObjectStore(dalCtx);
      this.desktopIdX = null;
      this.desktopPO = null;
      this.nonRDSServerGroupObjectStore = LocalLDAPObjectStoreFactories.POOL.createObjectStore(dalCtx, poolAttrDefns);
   }

   public DesktopIdX getDesktopIdX() {
      return desktopIdX;
   }

   public boolean isAutomatedType() {
      // The literal is compared first, so a record without a type attribute yields false instead
      // of throwing.
      return "AUTOMATED".equals(desktopPO.get(A_LDAP_ONLY_POOL_TYPE));
   }

   public boolean isManualType() {
      return "MANUAL".equals(desktopPO.get(A_LDAP_ONLY_POOL_TYPE));
   }

   public boolean isRDSType() {
      return "RDS".equals(desktopPO.get(A_LDAP_ONLY_POOL_TYPE));
   }

   public boolean isVirtualCenterSourceType() {
      return "VIRTUAL_CENTER".equals(desktopPO.get(A_LDAP_ONLY_POOL_SOURCE));
   }

   public boolean isViewComposerSourceType() {
      return "VIEW_COMPOSER".equals(desktopPO.get(A_LDAP_ONLY_POOL_SOURCE));
   }

   public boolean isInstantCloneEngineSourceType() {
      return "INSTANT_CLONE_ENGINE".equals(desktopPO.get(A_LDAP_ONLY_POOL_SOURCE));
   }

   public boolean isAWSCoreSourceType() {
      return "AWS_CORE".equals(desktopPO.get(A_LDAP_ONLY_POOL_SOURCE));
   }

   public boolean isFullCloneType() {
      // A full clone pool is an automated pool sourced directly from the virtual center, e.g. type
      // AUTOMATED with source VIEW_COMPOSER gives false.
      return isAutomatedType() && isVirtualCenterSourceType();
   }

   public String getSourceType() {
      return (String) desktopPO.get(A_LDAP_ONLY_POOL_SOURCE);
   }

   public String getPendingParentVmPath() {
      return (String) desktopPO.get(ICE_PENDING_PARENT_VM_PATH);
   }

   public String getPendingParentVmSnapshotPath() {
      return (String) desktopPO.get(ICE_PENDING_PARENT_VM_SNAPSHOT_PATH);
   }

   public ImageManagementStreamId getPendingImageManagementStream() {
      return (ImageManagementStreamId) desktopPO.get(IM_PENDING_STREAM_ID);
   }

   public ImageManagementTagId getPendingImageManagementTag() {
      return (ImageManagementTagId) desktopPO.get(IM_PENDING_TAG_ID);
   }

   public boolean isRDSSourceType() {
      return "RDS".equals(desktopPO.get(A_LDAP_ONLY_POOL_SOURCE));
   }

   public boolean isUnmanagedSourceType() {
      return "UNMANAGED".equals(desktopPO.get(A_LDAP_ONLY_POOL_SOURCE));
   }

   public boolean isDedicatedUserAssignment() {
      return "DEDICATED".equals(desktopPO.get(A_LDAP_ONLY_POOL_ASSIGNMENT));
   }

   public boolean isFloatingUserAssignment() {
      return "FLOATING".equals(desktopPO.get(A_LDAP_ONLY_POOL_ASSIGNMENT));
   }

   public boolean isCloudManaged() {
      // A missing attribute reads as null, which BooleanUtils.isTrue treats as false.
      return BooleanUtils.isTrue((Boolean) desktopPO.get(CLOUD_MANAGED));
   }

   public boolean isAllowMultipleAssignments() {
      // Unlike isCloudManaged, the stored value is unboxed directly, so a record without this
      // attribute makes the call throw NullPointerException.
      return (Boolean) desktopPO.get(ALLOW_MULTIPLE_ASSIGNMENTS);
   }

   public boolean isRedirectWindowsProfile() {
      // Each list entry is a serialized disk spec string; a null or empty list means no redirected
      // profile.
      final List<String> diskList = (List<String>) desktopPO.get(SVI_PERSISTENT_DISK_SPEC);
      if (diskList != null && !diskList.isEmpty()) {
         for (final String disk : diskList) {
            final SVIPersistentDiskSpec diskSpec = new SVIPersistentDiskSpec(disk);
            // Returns on the first disk whose usage is "UserProfile"; disks with any other usage
            // are passed over.
            if ("UserProfile".equals(diskSpec.getDiskUsage())) {
               return true;
            }
         }
         return false;
      } else {
         return false;
      }
   }

   /**
    * Helper method to convert monitor resolution name to dimension
    *
    * @param name
    * @return dimension
    */
   public static String convertResolutionNameToDimension(final String name) {
      // A null name throws NullPointerException from the switch; any unknown name is logged and
      // mapped through the WUXGA case, so "FOO" yields "1920x1200".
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
         default:
            log.debug("Unknown monitor resolution name: " + name);
            return convertResolutionNameToDimension("WUXGA");
      }
   }

   /**
    * Helper method to convert monitor resolution dimension to name
    *
    * @param dimension
    * @return name
    */
   public static String convertResolutionDimensionToName(final String dimension) {
      // Inverse of convertResolutionNameToDimension for the same six pairs; an unknown dimension
      // such as "1024x768" is logged and yields "WUXGA".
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
         default:
            log.debug("Unknown monitor resolution dimension: " + dimension);
            return "WUXGA";
      }
   }

   /*
    * Get the number of monitors, vram and resolution of the parent vm snapshot
    */
   public static Map<String, String> getSvgaSettings(String snapshotPath, final VirtualCenterIdX vcIdX,
         final String vmMoId) {
      // Resolves the virtual center connection from its id with the default context before asking
      // it for the VM's snapshot tree.
      final VC vc = VirtualCenterUtil.getAdamVCWithDefaultContext(vcIdX);
      final IVirtualCenter virtualCenter = new VirtualCenter();
      List<InventorySnapshotNode> snapshotList = new ArrayList<>();
      try {
         snapshotList = virtualCenter.getSnapshotListForVM(vc, vmMoId);
      } catch (VCServerException e) {
         log.error("Failed to get snapshot list for VM : ", e);
         throw FaultUtil.createUnexpectedFault("Failed to get the snapshot list for VM ", snapshotPath);
      } catch (VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }
      com.solbevo.vdi.vcwrapper.InventorySnapshotNode snapshot = null;
      if (snapshotList != null && !snapshotList.isEmpty()) {
         // The snapshot must match the requested path string exactly; the first match wins.
         for (final InventorySnapshotNode curSnapshot : snapshotList) {
            final String tempPath = curSnapshot.getPath();
            if (snapshotPath.equals(tempPath)) {
               snapshot = curSnapshot;
               break;
            }
         }
         if (snapshot == null) {
            throw FaultUtil.createUnexpectedFault("Failed to find the snapshot with path %s.", snapshotPath);
         }

         final VirtualMachineConfigInfo config = snapshot.getConfig();
         if (config == null) {
            throw FaultUtil.createUnexpectedFault("Failed to get the config from snapshot with path %s.", snapshotPath);
         }
         final VirtualHardware hardware = config.getHardware();
         if (hardware == null) {
            throw FaultUtil.createUnexpectedFault("Failed to get the hardware from snapshot with path %s.",
                  snapshotPath);
         }
         final List<VirtualDevice> devices = hardware.getDevice();
         if (devices == null) {
            throw FaultUtil.createUnexpectedFault("Failed to get the devices from snapshot with path %s.", snapshotPath);
         }
         VirtualMachineVideoCard currVideoCard = null;
         // Only the first video card in the device list is used.
         for (final VirtualDevice device : devices) {
            if (device instanceof VirtualMachineVideoCard) {
               currVideoCard = (VirtualMachineVideoCard) device;
               break;
            }
         }
         if (currVideoCard == null) {
            throw FaultUtil.createUnexpectedFault("Failed to get the video card from snapshot with path %s.",
                  snapshotPath);
         }
         final int monitors = currVideoCard.getNumDisplays();
         final long vRamSizeinKB = currVideoCard.getVideoRamSizeInKB();
         // Converts KB to MB rounded to two decimals for the resolution lookup: 10000 KB gives
         // 9.765625, times 100 rounds to 977, so 9.77 MB.
         final double vRamSizeinMB = Math.round(vRamSizeinKB / 1024D * 100D) / 100D;

         // The resolution is the largest one the monitor count and video memory allow, as computed
         // by VcDisplayResolutions.
         final String resolution = VcDisplayResolutions.findMaxResolution(monitors, vRamSizeinMB);
         final Map<String, String> result = new HashMap<>();
         result.put("MONITORS", String.valueOf(monitors));
         // VRAM is stored in KB as read from the card, not as the rounded MB value used above; all
         // three values are strings.
         result.put("VRAM", String.valueOf(vRamSizeinKB));
         result.put("RESOLUTION", resolution);
         return result;
      } else {
         log.error("Snapshot list is null or empty for VM : {}", vmMoId);
         // An empty or null snapshot list is reported as the snapshot path not being found.
         throw FaultUtil.createUnexpectedFault("No snapshot with path %s", snapshotPath);
      }
   }

   /**
    * Validates the VM name
    *
    * @param name
    * @return boolean true if name is valid, false otherwise
    */
   public static boolean validateOnRequestVmName(final String name) {
      boolean result = false;
      try {
         // The name must first pass the ADAM name check; only then are the computer-name rules
         // applied.
         Utility.validateAdamNameString(name);
         result = validateComputerName(name);
      } catch (ADAMServerException e) {
         // an invalid ADAM name is reported as an invalid VM name
         result = false;
      }
      return result;
   }

   private static boolean validateComputerName(final String name) {
      boolean result = false;
      // Accepts a name only if it is non-empty, has none of the nine listed characters, is not all
      // whitespace, not all digits and not all dots: "vm-01" passes, while "123", "..." and "a#b"
      // fail.
      if (!isEmpty(name) && containsNone(name, VM_NAME_INVALID_CHARS) && !isWhitespace(name) && !isNumeric(name)
            && !name.matches("^\\.+$")) {
         result = true;
      }
      return result;
   }

   public Set<String> getMachineDNs(final String desktopDN) {
      // Looks up the pool by DN in the in-memory tracker; an unknown DN gives an immutable empty
      // set.
      PoolInformation pool = DesktopTracker.getInstance().getPoolInformation(desktopDN);
      if (null == pool) {
         if (log.isDebugEnabled()) {
            log.debug("Could not retrieve pool with DN: " + desktopDN);
         }
         return Collections.emptySet();
      }

      Set<MachineInformation> allMachines;
      final Set<String> selectedMachines = new HashSet<>();
      // The read lock is held only while fetching the machine set; if it cannot be taken the
      // method returns an empty set.
      if (pool.lockForRead()) {
         try {
            allMachines = pool.getMachines();
         } finally {
            pool.releaseReadLock();
         }
         for (final MachineInformation m : allMachines) {
            // Machines are identified by their normalized item DN, so equal DNs collapse into one
            // entry.
            selectedMachines.add(m.getNormalizedItemDn());
         }
      }
      return selectedMachines;
   }

   /**
    * @param desktopDN
    * @return Set of DNs of the pool's machines that are enabled, powered on and on the pool's current parent VM and
    *         snapshot; all machine DNs of the pool if there are none such
    */
   public Set<String> getMachinesForAutomatedVdiPool(final String desktopDN) {
      // A pool unknown to the tracker gives an immutable empty set.
      final PoolInformation pool = DesktopTracker.getInstance().getPoolInformation(desktopDN);
      if (null == pool) {
         if (log.isDebugEnabled()) {
            log.debug("Could not retrieve pool with DN: " + desktopDN);
         }
         return Collections.emptySet();
      }

      if (pool.lockForRead()) {
         Set<VmInformation> allVms = null;
         try {
            allVms = pool.getVms();
         } finally {
            pool.releaseReadLock();
         }
         final Set<String> latestImageVms = new HashSet<>();
         if (allVms != null) {
            for (final VmInformation vmInfo : allVms) {
               try {
                  // A VM qualifies only when it is enabled, powered on and on the same parent VM
                  // and snapshot as the pool; StringUtils.equals treats two nulls as equal, so a
                  // pool and VM both without a parent still match.
                  if (!vmInfo.isDisabledByAdmin() && vmInfo.isPoweredOn()
                        && StringUtils.equals(pool.getSviVmParentVM(), vmInfo.getSviVmParentVM())
                        && StringUtils.equals(pool.getSviVmSnapshot(), vmInfo.getSviVmSnapshot())) {
                     latestImageVms.add(vmInfo.getNormalizedItemDn());
                  } else {
                     if (log.isDebugEnabled()) {
                        log.debug("Ignoring machine {} with DN {} which has been marked as disabled",
                              vmInfo.getName(),
                              vmInfo.getNormalizedItemDn());
                     }

                  }
               } catch (Exception e) {
                  log.debug("Error in getting Vm's ");
               }

            }
         }

         if (latestImageVms.size() == 0) {
            // Fall back to all machines of the pool when none qualifies
            return this.getMachineDNs(desktopDN);
         }

         return latestImageVms;
      }


      // Reached only when the read lock could not be taken; unlike the empty-result case, no
      // fallback is tried.
      return new HashSet<>();
   }


   public AccessGroupIdX getDesktopFolderId(String desktopDN) {
      try {
         // A pool unknown to the tracker becomes an entity-not-found fault whose id is derived
         // from the given DN.
         final PoolInformation pool = DesktopTracker.getInstance().getPoolInformation(desktopDN);
         if (pool == null) {
            throw FaultUtil.createEntityNotFound(new DesktopIdX(LocalLDAPObjectStoreFactories.POOL.getObjectId(desktopDN)),
                                                 "Requested desktop does not exist");
         }
         final String folderDN = pool.getAdminFolderDN();
         // The access group id is built from the pool's admin folder DN as the tracker holds it.
         return new AccessGroupIdX(folderDN);
      } catch (ObjectNotFound e) {
         // On ObjectNotFound the fault carries this instance's id, which is null when the
         // context-only constructor was used.
         throw FaultUtil.createEntityNotFound(desktopIdX, "Requested desktop does not exist");
      }
   }

   public static boolean isAppRemotingEnabled(String supportedSessionType) {
      // Any non-null session type other than DESKTOP, compared ignoring case, counts as app
      // remoting: "APPLICATION" gives true, "desktop" and null give false.
      return (supportedSessionType != null && !"DESKTOP".equalsIgnoreCase(supportedSessionType));
   }

   public static int getSessionCount(String serverGroupCN, SessionType type) {
      // The server group is given by CN and turned into a pool DN before the tracker lookup; a
      // missing pool counts as zero sessions.
      final String serverGroupDN = LocalLDAPObjectStoreFactories.POOL.getDN(serverGroupCN);
      PoolInformation poolInfo = DesktopTracker.getInstance().getPoolInformation(serverGroupDN);
      int numSessions = 0;
      if (poolInfo != null) {
         // A failed read lock is logged and treated as zero sessions instead of counting without
         // the lock.
         if (!poolInfo.lockForRead()) {
            log.error("Fail to lock pool {} for read in getSessionCount", poolInfo.getName());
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
            // Machines with no current state carry no session information and are skipped.
            if (machineState == null) {
               continue;
            }
            Set<SessionInformation> sessions = machineState.getSessions();
            for (SessionInformation session : sessions) {
               // Update session count according to current status and request session type.
               if (session.isConnectedOrDisconnected() && type == session.getSessionType()) {
                  numSessions++;
               }
            }
         }
      }
      return numSessions;
   }
}
