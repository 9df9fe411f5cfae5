package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.adamwrapper.adam.AdamDataDiskManager;
import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCObjectNotFoundException;
import com.vmware.vdi.adamwrapper.objects.DataDisk;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.coreadmin.vccache.CachedComputeResource;
import com.vmware.vdi.coreadmin.vccache.CachedDatacenter;
import com.vmware.vdi.coreadmin.vccache.CachedDatastore;
import com.vmware.vdi.coreadmin.vccache.NotInCacheException;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vcwrapper.IDatastoreFolderContainer;
import com.vmware.vdi.vcwrapper.InventoryDatastoreNode;
import com.vmware.vdi.vcwrapper.VcCachingManager;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatastoreId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualDiskId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualDisk.VirtualDiskData;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualDisk.VirtualDiskInfo;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DatastoreIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualDiskIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for dealing with virtual disks located on datastores
 */
public class VirtualDiskManager {
   private static final Logger log = Logger.getLogger(VirtualDiskManager.class);

   private final ViewAPIContext apiCtx;
   private final IVirtualCenter virtualCenter;

   /**
    * Constructor
    *
    * @param apiCtx ViewAPIContext
    */
   public VirtualDiskManager(final ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;

      this.virtualCenter = new VirtualCenter();
   }

   /**
    * Validate if virtual disk was not moved within the datastore or datacenter
    *
    * @param virtualDiskId Virtual disk id to check against
    *
    * @return true if virtual disk was found where it is supposed to be, false otherwise
    *
    */
   public boolean validate(final VirtualDiskId virtualDiskId) {
      // A disk counts as valid only if its datastore is still in the VC cache, still belongs to
      // the datacenter recorded in the id, and the disk path is still found on that datastore.
      final VirtualDiskIdX virtualDiskIdX = new VirtualDiskIdX(virtualDiskId);
      final VirtualCenterIdX vcIdX = virtualDiskIdX.getVirtualCenterId();
      final VC vc = getVC(vcIdX);

      // Get VC Cache Manager
      final VcCachingManager mgr = new VcCachingManager(vcIdX.getInternalId());

      // Get datastore matching datastore MOID
      final CachedDatastore datastore = mgr.getDatastore(virtualDiskIdX.getDatastoreMoid());
      if (datastore == null) {
         log.error("Datastore not found: " + virtualDiskIdX.getDatastoreMoid());
         return false;
      }

      // Get datacenter matching datastore
      final CachedDatacenter datacenter = mgr.getDatacenterByDatastore(datastore);
      if (datacenter == null) {
         log.error("Datacenter not found");
         return false;
      }

      // Check if datacenter matches
      if (!StringUtils.equals(datacenter.getFullVcPath(), virtualDiskIdX.getDatacenter())) {
         // A different datacenter path means the datastore or disk has moved since the id was
         // built. StringUtils.equals treats two nulls as equal, so a null path on both sides
         // passes this check.
         return false;
      }

      // Get datastore disks
      final InventoryDatastoreNode root;
      try {
         root = virtualCenter.getDatastoreDisks(vc, virtualDiskIdX.getDatastoreMoid());
      } catch (VCObjectNotFoundException e) {
         log.error("Datastore not found: " + virtualDiskIdX.getDatastoreMoid());
         return false;
      } catch (VCUnexpectedFault e) {
         // Only "not found" counts as an invalid disk. Any other VC failure reaches the caller as
         // a fault instead of returning false.
         throw FaultUtil.createUnexpectedFault(e);
      }

      final Map<String, String> nodeInfo = new HashMap<>();
      final Map<String, String> incompatibleReasons = new HashMap<>();
      // With populateAllDisks false, only compatible disks are collected. A replica, internal,
      // disposable or non-VMDK file at the recorded path therefore also makes this return false.
      addNode(nodeInfo, root, incompatibleReasons, false);
      // nodeInfo is keyed by the full datastore path, so the disk id's internal id must hold that
      // same path.
      return nodeInfo.containsKey(virtualDiskIdX.getInternalId());
   }

   /**
    * List all virtual disks associated with the given VirtualCenter.
    * If a datastore is specified, list only virtual disks associated with that datastore
    *
    * @param vcId VirtualCenterId
    * @param datastoreId DatastoreId (may be null)
    *
    * @return a VirtualDiskInfo array
    */
   public VirtualDiskInfo[] list(final VirtualCenterId vcId, final DatastoreId datastoreId) {
      // The permission check runs before any cache or LDAP lookup. Either privilege is enough.
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, Arrays.asList(
              AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
              "Insufficient permission to perform operation");

      final VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcId);
      final String vcInternalId = vcIdX.getInternalId();
      final DatastoreIdX datastoreIdX = (datastoreId == null) ? null : new DatastoreIdX(datastoreId);

      Map<String, String> datastoreMoidToDatacenterNameMap;
      if (datastoreIdX != null) {
         // A datastore belonging to another VC is rejected before the cache is consulted.
         if (!vcIdX.equals(datastoreIdX.getVirtualCenterId())) {
            throw FaultUtil.createInvalidRequest("Datastore does not belong to the VC");
         }
         datastoreMoidToDatacenterNameMap = mapDatastoreMoidToDatacenterName(vcInternalId, datastoreIdX);
         // The map is empty when the datastore is not in the VC cache or its datacenter cannot be
         // resolved. Both cases are reported as not found.
         if (datastoreMoidToDatacenterNameMap.isEmpty()) {
            throw FaultUtil.createEntityNotFound(datastoreIdX, "Requested entity does not exist");
         }
      } else {
         // Without a datastore, every datastore of every cached datacenter is listed. The map may
         // be partial if the cache walk stops early.
         datastoreMoidToDatacenterNameMap = populateDatastoreMoidToDatacenterNameMap(vcInternalId);
      }

      final List<VirtualDiskInfo> allVirtualDiskInfoList = new ArrayList<>();
      final VC vc = getVC(vcIdX);
      // The attached-disk set is read from LDAP once and shared by every datastore in the loop.
      final Set<String> attachedDisks = getAttachedDataDisks();
      for (Map.Entry<String, String> entry : datastoreMoidToDatacenterNameMap.entrySet()) {
         final List<VirtualDiskInfo> virtualDiskInfoList = getDataDisksByDatastore(
                                                vc, vcIdX, entry.getValue(), entry.getKey(), attachedDisks, false);
         allVirtualDiskInfoList.addAll(virtualDiskInfoList);
      }

      // The result order follows HashMap iteration, so callers must not rely on it.
      return allVirtualDiskInfoList.toArray(new VirtualDiskInfo[allVirtualDiskInfoList.size()]);
   }

   /**
    * List all disks on the VirtualCenter or datastore.
    * If datastore is specified, list only virtual disks associated with that datastore
    * This function does not check compatibilities of VMDKs with the datastore.
    * It will list all the VMDKs on the datastore, even if it doesn't meet all the requirements.
    *
    * @param vcId VirtualCenterId
    * @param datastoreId DatastoreId (may be null)
    *
    * @return a VirtualDiskInfo array
    */
   public VirtualDiskInfo[] listAllDisks(final VirtualCenterId vcId, final DatastoreId datastoreId) {
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, Arrays.asList(
              AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
              "Insufficient permission to list virtual disks");

      final VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcId);
      final String vcInternalId = vcIdX.getInternalId();
      final DatastoreIdX datastoreIdX = (datastoreId == null) ? null : new DatastoreIdX(datastoreId);

      Map<String, String> datastoreMoidToDatacenterNameMap;
      if (datastoreIdX != null) {
         if (!vcIdX.equals(datastoreIdX.getVirtualCenterId())) {
            throw FaultUtil.createInvalidRequest("Datastore does not belong to the VC");
         }
         datastoreMoidToDatacenterNameMap = mapDatastoreMoidToDatacenterName(vcInternalId, datastoreIdX);
         if (datastoreMoidToDatacenterNameMap.isEmpty()) {
            throw FaultUtil.createEntityNotFound(datastoreIdX, "Requested entity does not exist");
         }
      } else {
         datastoreMoidToDatacenterNameMap = populateDatastoreMoidToDatacenterNameMap(vcInternalId);
      }

      final List<VirtualDiskInfo> allVirtualDiskInfoList = new ArrayList<>();
      final VC vc = getVC(vcIdX);
      final Set<String> attachedDisks = getAttachedDataDisks();
      for (Map.Entry<String, String> entry : datastoreMoidToDatacenterNameMap.entrySet()) {
         final List<VirtualDiskInfo> virtualDiskInfoList = getDataDisksByDatastore(
                                                vc, vcIdX, entry.getValue(), entry.getKey(), attachedDisks, true);
         allVirtualDiskInfoList.addAll(virtualDiskInfoList);
      }

      return allVirtualDiskInfoList.toArray(new VirtualDiskInfo[allVirtualDiskInfoList.size()]);
   }

   /*
    * Map the datastore moid to datacenter name.
    * Get all cached datacenter names and datastores.
    *
    * @param vcInternalId virtual center internal id
    *
    * @return a map of moid to datacenter name
    */
   public static Map<String, String> populateDatastoreMoidToDatacenterNameMap(final String vcInternalId) {
      final Map<String, String> datastoreMoidToDatacenterNameMap = new HashMap<>();
      try {
         // A NotInCacheException ends the whole walk. Entries collected before it are kept, so the
         // map can be incomplete. A datastore seen under several datacenters keeps the last
         // datacenter path written.
         final List<String> datacenterMoids  = CachedDatacenter.getMoids(vcInternalId);
         for (String dcMoid : datacenterMoids) {
            // Lookup associated CachedDatacenter
            CachedDatacenter cachedDC = CachedDatacenter.get(vcInternalId, dcMoid);
            // Datastore List
            List<String> dataStoreMoids = cachedDC.getDatastoreMoids();
            for (String dsMoid : dataStoreMoids) {
               datastoreMoidToDatacenterNameMap.put(dsMoid, cachedDC.getFullVcPath());
            }
         }
      } catch (NotInCacheException ex) {
         log.debug("One or more datacenters is not in VCCache", ex);
      }
      return datastoreMoidToDatacenterNameMap;
   }

   /*
    * For a given datastore, map the datastore moid to datacenter name.
    *
    * @param vcInternalId virtual center internal id
    * @param datastoreIdX DatastoreIdX
    *
    * @return a map of moid to datacenter name
    */
   public static Map<String, String> mapDatastoreMoidToDatacenterName(final String vcInternalId,
                                                               final DatastoreIdX datastoreIdX) {
      final Map<String, String> datastoreMoidToDatacenterNameMap = new HashMap<>();
      VcCachingManager vcCacheManager = VcCachingManager.getInstance(vcInternalId);
      // The datastore's internal id is looked up as a path, not as a MOID. The map is keyed by the
      // MOID found in the cache.
      CachedDatastore cachedDS = vcCacheManager.getDatastoreByPath(datastoreIdX.getInternalId());
      if (cachedDS != null) {
         CachedDatacenter cachedDC = vcCacheManager.getDatacenterByDatastore(cachedDS);
         if (cachedDC != null) {
            datastoreMoidToDatacenterNameMap.put(cachedDS.getMoid(), cachedDC.getFullVcPath());
         }
      } else {
         log.debug("Datastore is not in VCCache: " + datastoreIdX.getInternalId());
      }
      return datastoreMoidToDatacenterNameMap;
   }

   /*
    * @param vc
    * @param vcId
    * @param dataCenterName
    * @param datastoreMoid
    * @param attachedDisks
    * @param populateAllDisks
    *
    * @return a list of VirtualDiskInfo,
    *         empty list will be returned if datastoreMoid is empty, datastore
    *         was not found on VC or its path could not be determined.
    */
   private List<VirtualDiskInfo> getDataDisksByDatastore(final VC vc, final VirtualCenterIdX vcId,
                             final String dataCenterName, final String datastoreMoid,
                             final Set<String> attachedDisks, final boolean populateAllDisks) {
      if (StringUtils.isEmpty(datastoreMoid)) {
         return Collections.emptyList();
      }

      final List<VirtualDiskInfo> virtualDiskInfos = new ArrayList<>();
      final Map<String, String> nodeInfo = new HashMap<>();
      final Map<String, String> incompatibleReasons = new HashMap<>();
      String dsPath = null;
      try {
         // Disks are collected before the datastore path is resolved. Either step failing yields
         // an empty list, not a fault, except for unexpected VC faults.
         final InventoryDatastoreNode root = virtualCenter.getDatastoreDisks(vc, datastoreMoid);
         addNode(nodeInfo, root, incompatibleReasons, populateAllDisks);
      } catch (VCObjectNotFoundException ex) {
         log.error("Datastore not found: " + datastoreMoid);
         return Collections.emptyList();
      } catch (VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }
      try {
         dsPath = getDatastorePath(vcId, datastoreMoid);
      } catch (NotInCacheException ex) {
         log.error("Datastore not present in VCCache: " + datastoreMoid);
      }
      // The path is empty both on a cache miss and when no compute resource is cached for the
      // datastore.
      if (StringUtils.isEmpty(dsPath)) {
         return Collections.emptyList();
      }
      // Initiated unattachedDisks only if populateAllDisks is true
      Set<String> unattachedDisks = null;
      if (populateAllDisks) {
         // This is a second full read of data disks from LDAP, and it is repeated for every
         // datastore listed.
         unattachedDisks = getUnAttachedDataDisks();
      }
      for (Map.Entry<String, String> nodeInfoEntry : nodeInfo.entrySet()) {
         VirtualDiskInfo virtualDiskInfo = new VirtualDiskInfo();
         virtualDiskInfo.data = new VirtualDiskData();
         // The id is built from the same parts that validate() checks later: VC, datacenter path,
         // datastore MOID and full disk path.
         virtualDiskInfo.id = new VirtualDiskIdX(vcId, dataCenterName, datastoreMoid,
                 nodeInfoEntry.getKey());
         virtualDiskInfo.data.path = nodeInfoEntry.getKey();
         virtualDiskInfo.data.name = nodeInfoEntry.getValue();
         virtualDiskInfo.data.attached = attachedDisks.contains(nodeInfoEntry.getKey());
         virtualDiskInfo.data.datastore = new DatastoreIdX(vcId, dsPath);
         // When populateAllDisks is true, a disk already known in LDAP (attached or unattached)
         // is marked incompatible with reason "DISK_ALREADY_IN_USE"
         if (unattachedDisks != null && populateAllDisks
                 && (attachedDisks.contains(nodeInfoEntry.getKey())
                 || unattachedDisks.contains(nodeInfoEntry.getKey()))) {
            // This overwrites any reason addNode recorded for the same path, such as REPLICA_DISK.
            incompatibleReasons.put(nodeInfoEntry.getKey(), "DISK_ALREADY_IN_USE");
         }
         // Compatibility depends only on whether a reason was recorded for the path. A disk with
         // no recorded reason is reported as compatible.
         virtualDiskInfo.data.setCompatible(!incompatibleReasons.containsKey(nodeInfoEntry.getKey()));
         virtualDiskInfo.data.incompatibleReason = incompatibleReasons.get(nodeInfoEntry.getKey());
         virtualDiskInfos.add(virtualDiskInfo);
      }
      return virtualDiskInfos;
   }

   private String getDatastorePath(final VirtualCenterIdX vcId, final String datastoreMoid)
                                                           throws NotInCacheException {
      // A datastore missing from the cache throws here, and the caller turns that into an empty
      // list.
      CachedDatastore cachedDS = CachedDatastore.get(vcId.getInternalId(), datastoreMoid);
      List<CachedComputeResource> resourceList =
            VcCachingManager
                  .getInstance(vcId.getInternalId()).
                  getComputeResourceByDatastore(cachedDS);

      if (resourceList != null) {
         // Only the first compute resource is used. For example, "/DC1/host/Cluster1" plus "/"
         // plus summary name "ds1" gives "/DC1/host/Cluster1/ds1".
         StringBuilder dsPath = new StringBuilder(resourceList.get(0).getFullVcPath());
         dsPath.append("/");
         dsPath.append(cachedDS.getSummaryName());
         return dsPath.toString();
      }
      log.error("ComputeResource not present in VCCache for datastore: "
                                                         + datastoreMoid);
      // An empty string tells the caller to return no disks for this datastore.
      return "";
   }

   private VC getVC(final VirtualCenterIdX vcId) {
      VC vc = null;
      try {
         // An LDAP failure is treated the same as a missing VC, and both produce EntityNotFound.
         vc = (VC) AdamVCManager.getInstance().getById(apiCtx.getVDIContext(),
               vcId.getInternalId());
      } catch (ADAMServerException ex) {
         // vc is null
      }
      if (vc == null) {
         throw FaultUtil.createEntityNotFound(vcId, "Requested entity does not exist");
      }

      return vc;
   }

   /**
    * Walks the datastore tree recursively and treats every node without child folders as a disk.
    * The checks run in order, and only the first match records a reason. Prefix tests use the
    * folder name, and the other tests use the full path.
    */
   private static void addNode(final Map<String, String> nodeInfos,
                               IDatastoreFolderContainer nodeFolder,
                               final Map<String, String> incompatibleReasons,
                               final boolean populateAllDisks) {
      if (nodeFolder.getChildFolders() == null ||
          nodeFolder.getChildFolders().length == 0) {
         boolean compatible = true;
         if (nodeFolder.getFolderName().startsWith("replica-")) {
            // Replica disks are not compatible
            incompatibleReasons.put(nodeFolder.getFullPath(), "REPLICA_DISK");
            compatible = false;
         } else if (nodeFolder.getFullPath().endsWith("-internal.vmdk")) {
            // instant clone internal disks are not compatible
            incompatibleReasons.put(nodeFolder.getFullPath(), "INTERNAL_DISK");
            compatible = false;
         } else if (nodeFolder.getFullPath().contains("-vdm-disposable-")) {
            // disposable disks are not compatible
            incompatibleReasons.put(nodeFolder.getFullPath(), "DISPOSABLE_DISK");
            compatible = false;
         } else if (nodeFolder.getFolderName().startsWith("cp-template") ||
                     nodeFolder.getFolderName().startsWith("cp-replica") ||
                     nodeFolder.getFolderName().startsWith("cp-parent")) {
            // instant clone internal disks are not compatible
            incompatibleReasons.put(nodeFolder.getFullPath(), "INSTANT_CLONE_INTERNAL_DISK");
            compatible = false;
         // User can attached only VMDK disks
         } else if (!nodeFolder.getFullPath().endsWith("vmdk")) {
            // Files not ending in "vmdk" are marked incompatible without a recorded reason. They
            // are collected only when populateAllDisks is true.
            compatible = false;
         }
         // Put disk in list if populateAllDisks is true or if its compatible to VDI
         if (populateAllDisks || compatible) {
            // The key is the full path and the value is the folder name. A repeated path
            // overwrites the earlier entry.
            nodeInfos.put(nodeFolder.getFullPath(),
                  nodeFolder.getFolderName());
         }
      } else {
         for (IDatastoreFolderContainer childNodeFolder : nodeFolder.getChildFolders()) {
            addNode(nodeInfos, childNodeFolder, incompatibleReasons, populateAllDisks);
         }
      }
   }

   private Set<String> getAttachedDataDisks() {
      final Set<String> attachedDisks = new HashSet<>();
      try {
         final List<DataDisk> disks = AdamDataDiskManager.getInstance().getAll(apiCtx.getVDIContext());
         for (DataDisk disk : disks) {
            // Every disk type other than UNATTACHED counts as attached.
            if (disk.getDiskType() != DataDisk.DataDiskType.UNATTACHED) {
               // Disk is attached, so already in use
               attachedDisks.add(disk.getDatastorePath());
            }
         }
      } catch (ADAMServerException ex) {
         // An LDAP failure here fails the whole listing, unlike getVC, which maps it to not found.
         throw FaultUtil.createUnexpectedFault(ex,
                 "ADAMServerException while getting the datastore disks from LDAP");
      }
      return attachedDisks;
   }

   private Set<String> getUnAttachedDataDisks() {
      final Set<String> unAttachedDisks = new HashSet<>();
      try {
         final List<DataDisk> disks = AdamDataDiskManager.getInstance().getAll(apiCtx.getVDIContext());
         for (DataDisk disk : disks) {
            // Put disk in list if it`s not attached
            if (disk.getDiskType() == DataDisk.DataDiskType.UNATTACHED) {
               unAttachedDisks.add(disk.getDatastorePath());
            }
         }
      } catch (ADAMServerException ex) {
         throw FaultUtil.createUnexpectedFault(ex,
                 "ADAMServerException while getting the datastore disks from LDAP");
      }
      return unAttachedDisks;
   }
}
