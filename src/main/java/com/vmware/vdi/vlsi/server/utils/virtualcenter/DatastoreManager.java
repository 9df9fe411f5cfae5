/*
 * Serves datastore queries for the admin API. It lists the datastores and datastore clusters under
 * a host or cluster of a virtual center, estimates the storage a desktop pool or farm needs before
 * provisioning, and reports which automated pools use a given datastore and how much space they
 * take there. Public instance methods check admin privileges first and then delegate to static or
 * private helpers. Listing looks up the VC record in the ADAM store, asks VirtualCenter for
 * inventory nodes and maps each node to an API info object. Estimates validate the spec, which can
 * rewrite some of its flags, and then pick a full-clone or a linked/instant-clone formula. Usage
 * reads pools from DesktopTracker and sums disk capacities from the VC cache.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCObjectNotFoundException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.coreadmin.vccache.CachedDatastore;
import com.vmware.vdi.coreadmin.vccache.CachedVirtualDisk;
import com.vmware.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktopcontroller.SPBMUtils;
import com.vmware.vdi.desktopcontroller.VirtualCenterDriver;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.desktoptracker.VmInformation;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vcwrapper.InventoryDatastoreClusterNode;
import com.vmware.vdi.vcwrapper.InventoryDatastoreNode;
import com.vmware.vdi.vcwrapper.InventoryNode;
import com.vmware.vdi.vcwrapper.VcCachingManager;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatastoreId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.DesktopInfo;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.DesktopSummaryView;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm.FarmInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageSnapshot.BaseImageSnapshotInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.Datastore.DatastoreClusterData;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.Datastore.DatastoreClusterInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.Datastore.DatastoreData;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.Datastore.DatastoreIncompatibleReasons;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.Datastore.DatastoreInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.Datastore.DatastoreRequirementSpec;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.Datastore.DatastoreSpaceRequirement;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.Datastore.DatastoreSpec;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.Datastore.DesktopOrFarmDatastoreUsageInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualSAN.VsanDatastoreCost;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VmTemplate.VmTemplateInfo;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.BaseImageVmIdX;
import com.vmware.vdi.vlsi.server.entity.DatacenterIdX;
import com.vmware.vdi.vlsi.server.entity.DatastoreIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.HostOrClusterIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.entity.VmTemplateIdX;
import com.vmware.vdi.vlsi.server.resources.DesktopEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.DesktopManager;
import com.vmware.vdi.vlsi.server.resources.DesktopRetrievalManager;
import com.vmware.vdi.vlsi.server.resources.FarmRetrievalManager;
import com.vmware.vdi.vlsi.server.resources.MachineEntityDefinition;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;
import com.vmware.vdi.vlsi.server.vdi.utils.virtualcenter.DatastoreUtil.DatastoreRequirementSpecUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DatastoreManager {

   /**
    * KB is 1024 and MB is 1024 * 1024 = 1,048,576. They are used as divisors: bytes / MB gives MB,
    * and bytes / KB / MB gives GB.
    */
   private static final long KB = 1024;
   private static final long MB = KB * KB;
   
   /**
    * Shared spec validator. validateDataRequirementSpec runs it before any of the source and pool
    * checks in this class.
    */
   private static final DatastoreRequirementSpecUtil SPEC_UTIL = new DatastoreRequirementSpecUtil();
   
   /**
    * DEDICATED and FLOATING are compared with a desktop's userAssignment. A persistent spec
    * requires DEDICATED and a non-persistent spec requires FLOATING.
    */
   private static final String DEDICATED = "DEDICATED";
   private static final String FLOATING = "FLOATING";
   /**
    * Compared case-insensitively with a cached datastore's summary type to decide whether disk
    * capacities are scaled by vSAN protection factors.
    */
   private static final String VSAN_DATASTORE_TYPE = "vsan";
   
   private static final Logger LOGGER = Logger.getLogger(DatastoreManager.class);
   
   /**
    * Supplies the permission context, the VDI context and the DAL context used by every instance
    * method.
    */
   private final ViewAPIContext apiCtx;

   public DatastoreManager(ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
   }

   public DatastoreInfo[] listDatastoresByHostOrCluster(
         HostOrClusterId hostOrClusterId) {
      
      // Either global or VC configuration view privilege is enough. The check runs before the id
      // is parsed or any lookup is made.
      PermissionUtil
               .enforceAtLeastOnePrivilege(
                        apiCtx,
                        Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW,
                                 AdminPrivilege.VC_CONFIG_VIEW),
                        "Insufficient permission to perform operation");

      HostOrClusterIdX clusterIdX = new HostOrClusterIdX(hostOrClusterId);
      List<DatastoreInfo> retVal = listDatastoresByHostOrCluster(this.apiCtx.getVDIContext(), clusterIdX);
      // An empty result becomes a zero-length array.
      return retVal.toArray(new DatastoreInfo[retVal.size()]);
   }

   /**
    * Performs no privilege check of its own, so callers that only hold a VDIContext must enforce
    * permissions themselves. No inventory nodes are collected.
    */
   public static List<DatastoreInfo> listDatastoresByHostOrCluster(
            VDIContext ctx, HostOrClusterIdX clusterIdX) {
      return listDatastoresByHostOrCluster(ctx, clusterIdX, null);
   }

   /**
    * nodeList is an optional output. When it is non-null, the raw inventory nodes are appended to
    * it so that listDatastoresByDesktopOrFarm can reuse them for VM counting without asking VC for
    * the datastores again.
    */
   private static List<DatastoreInfo> listDatastoresByHostOrCluster(
            VDIContext ctx, HostOrClusterIdX clusterIdX,
            List<InventoryDatastoreNode> nodeList) {
      VirtualCenterIdX vcIdX = clusterIdX.getVirtualCenterId();
      String vcInternalId = vcIdX.getInternalId();

      String clusterPath = clusterIdX.getHostOrClusterPath();

      VC vc = null;
      try {
         // A store failure and a missing record produce the same entity-not-found fault on the VC
         // id, so callers cannot tell the two apart.
         vc = (VC) AdamVCManager.getInstance().getById(ctx, vcInternalId);
      } catch (ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(vcIdX,
                  "Requested entity does not exist");
      }
      if (vc == null) {
         throw FaultUtil.createEntityNotFound(vcIdX,
                  "Requested entity does not exist");
      }

      IVirtualCenter virtualCenter = new VirtualCenter();

      List<InventoryDatastoreNode> nodes;
      try {
         nodes = virtualCenter.getDatastoreList(vc, clusterPath,
                  "VIEW_COMPOSER");
         if (nodeList != null) {
            // The nodes are appended in the same step that fetched them, so the caller's list
            // matches exactly the nodes converted below.
            nodeList.addAll(nodes);
         }
      } catch (VCObjectNotFoundException e) {
         // VC errors are mapped by kind. A missing host or cluster is reported against clusterIdX,
         // a server error becomes an unexpected fault with a message, and an unexpected VC fault
         // is wrapped as is.
         throw FaultUtil.createEntityNotFound(clusterIdX,
                  "Host or cluster does not exist in VC");
      } catch (VCServerException e) {
         throw FaultUtil.createUnexpectedFault(e,
                  "Could not list datastores from VC");
      } catch (VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }
      if (nodes == null || nodes.isEmpty()) {
         // Collections.emptyList is immutable, so callers must not add to the returned list.
         return Collections.emptyList();
      }
      List<DatastoreInfo> retVal = new ArrayList<DatastoreInfo>(nodes.size());
      for (InventoryDatastoreNode node : nodes) {
         retVal.add(buildDatastoreInfo(node, vcIdX, clusterIdX));
      }
      return retVal;
   }

   /**
    * The id is built from the VC id plus the node path, and refId holds the managed object
    * reference value. Capacity and free space are converted from bytes to whole MB. For example,
    * 1,610,612,736 bytes becomes 1536 MB, and anything under 1,048,576 bytes becomes 0.
    */
   private static DatastoreInfo buildDatastoreInfo(InventoryDatastoreNode node,
            VirtualCenterIdX vcIdX, HostOrClusterIdX clusterIdX) {
      DatastoreInfo info = new DatastoreInfo();
      info.setId(new DatastoreIdX(vcIdX,  node.getPath()));

      DatastoreData data = new DatastoreData();

      data.setName(node.getName());
      data.setCapacityMB(getMB(node.getCapacity()));
      data.setFreeSpaceMB(getMB(node.getFreeSpace()));
      // The disk type is the string form of the node's VMFS SSD type. The file system type is
      // upper-cased so that callers get a consistent case.
      data.setDiskType(node.getVmfsSSDType().toString()); 
      data.setFileSystemType(node.getFileType().toUpperCase());
     
      // A datastore is reported as local exactly when the node does not have multi-host access.
      data.setLocalDatastore(!node.isMultiHostAccess());
      data.setPath(node.getPath());
      data.setVirtualCenter(vcIdX);
      data.setHostOrCluster(clusterIdX);
      
      // The datacenter is derived from the node path. If no datacenter path is found, the field is
      // set to null instead of an id with a null path.
      String datacenterPath = VirtualCenterUtil.getDatacenterPathBySubpath(vcIdX.getInternalId(), node.getPath());
      data.setDatacenter(datacenterPath == null ? null : new DatacenterIdX(vcIdX, datacenterPath));
      String vmfsMajorVersion = node.getVmfsMajorVersion();
      // Both null and empty major versions are normalized to null.
      data.setVmfsMajorVersion(StringUtils.isEmpty(vmfsMajorVersion) ? null : vmfsMajorVersion);
      
      //Set the DatastoreIncompatibleReasons for the datastore
      DatastoreIncompatibleReasons reasons = new DatastoreIncompatibleReasons();
      // Each flag is true when the node's incompatible-reason set contains the matching reason.
      // Several flags can be true at once, and an empty set leaves all of them false.
      reasons.inaccessibleToSomeHosts = node.getIncompatibleReasons().contains(com.vmware.vdi.vcwrapper.InventoryDatastoreNode.IncompatibleReason.NOT_ACCESSIBLE_TO_HOSTS);
      reasons.esx51AndMoreThan32Hosts = node.getIncompatibleReasons().contains(com.vmware.vdi.vcwrapper.InventoryDatastoreNode.IncompatibleReason.ESX51_TOO_MANY_HOSTS32);
      reasons.esx65AndMoreThan64Hosts = node.getIncompatibleReasons().contains(com.vmware.vdi.vcwrapper.InventoryDatastoreNode.IncompatibleReason.ESX65_TOO_MANY_HOSTS64);
      reasons.notEsx51AndMoreThan8Hosts = node.getIncompatibleReasons().contains(com.vmware.vdi.vcwrapper.InventoryDatastoreNode.IncompatibleReason.NO_ESX51_TOO_MANY_HOSTS8);
      reasons.notVmfs5AndMoreThan8Hosts = node.getIncompatibleReasons().contains(com.vmware.vdi.vcwrapper.InventoryDatastoreNode.IncompatibleReason.NO_VMFS5_TOO_MANY_HOSTS8);
      reasons.vmfs5AndMoreThan32Hosts = node.getIncompatibleReasons().contains(com.vmware.vdi.vcwrapper.InventoryDatastoreNode.IncompatibleReason.VMFS5_TOO_MANY_HOSTS32);
      reasons.vmfs6AndMoreThan64Hosts = node.getIncompatibleReasons().contains(com.vmware.vdi.vcwrapper.InventoryDatastoreNode.IncompatibleReason.VMFS6_TOO_MANY_HOSTS64);
      reasons.incompatibleNativeSnapshots = node.getIncompatibleReasons().contains(com.vmware.vdi.vcwrapper.InventoryDatastoreNode.IncompatibleReason.NOT_NATIVE_SNAPSHOT_COMPATIBLE);

      data.setIncompatibleReasons(reasons);
             
      info.setDatastoreData(data);
      info.setRefId(node.getMor().getValue());

      return info;
   }   
   
   /**
    * Uses the same id, path and datacenter scheme as buildDatastoreInfo. Each child node is cast
    * to InventoryDatastoreNode and built as a datastore with the same VC and host/cluster ids, so
    * the children are expected to be datastore nodes.
    */
   private static DatastoreClusterInfo buildDatastoreClusterInfo(InventoryDatastoreClusterNode node,
         VirtualCenterIdX vcIdX, HostOrClusterIdX clusterIdX) {
      DatastoreClusterInfo info = new DatastoreClusterInfo();
      info.setId(new DatastoreIdX(vcIdX,  node.getPath()));

      DatastoreClusterData data = new DatastoreClusterData();

      data.setName(node.getName());
      data.setPath(node.getPath());
      data.setVirtualCenter(vcIdX);
      String datacenterPath = VirtualCenterUtil.getDatacenterPathBySubpath(vcIdX.getInternalId(), node.getPath());
      data.setDatacenter(datacenterPath == null ? null : new DatacenterIdX(vcIdX, datacenterPath));      
      data.setHostOrCluster(clusterIdX);
      data.setCapacityMB(getMB(node.getCapacity()));
      data.setFreeSpaceMB(getMB(node.getFreeSpace()));

      // The array has one slot per child node, and the index i keeps each result at its child's
      // position.
      DatastoreInfo[] datastores = new DatastoreInfo[node.getChildNodes().length];
      for (int i = 0; i < datastores.length; i++) {
         InventoryDatastoreNode datastore = (InventoryDatastoreNode) node.getChildNodes()[i];
         datastores[i] = buildDatastoreInfo(datastore, vcIdX, clusterIdX);
      }
      data.setDatastores(datastores);
      
      info.setDatastoreClusterData(data);
      info.setRefId(node.getMor().getValue());
      
      return info;
   }   

   public DatastoreClusterInfo[] listDatastoreClustersByHostOrCluster(
         HostOrClusterId hostOrClusterId) {
      
      // Uses the same privilege rule as datastore listing: either of the two view privileges is
      // sufficient.
      PermissionUtil
             .enforceAtLeastOnePrivilege(
                      apiCtx,
                      Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW,
                               AdminPrivilege.VC_CONFIG_VIEW),
                      "Insufficient permission to perform operation");

      HostOrClusterIdX clusterIdX = new HostOrClusterIdX(hostOrClusterId);
      List<DatastoreClusterInfo> retVal = listDatastoreClustersByHostOrCluster(
            this.apiCtx.getVDIContext(), clusterIdX);
      return retVal.toArray(new DatastoreClusterInfo[retVal.size()]);
   }
   
   /**
    * Performs no privilege check of its own. Unlike datastore listing, it passes "VIRTUAL_CENTER"
    * to the inventory call and does not collect the raw nodes.
    */
   public static List<DatastoreClusterInfo> listDatastoreClustersByHostOrCluster(
         VDIContext ctx, HostOrClusterIdX clusterIdX) {
      VirtualCenterIdX vcIdX = clusterIdX.getVirtualCenterId();
      String vcInternalId = vcIdX.getInternalId();

      String clusterPath = clusterIdX.getHostOrClusterPath();

      VC vc = null;
      try {
         vc = (VC) AdamVCManager.getInstance().getById(ctx, vcInternalId);
      } catch (ADAMServerException e) {
         // A store failure and a missing VC record both produce the same entity-not-found fault.
         throw FaultUtil.createEntityNotFound(vcIdX,
               "Requested entity does not exist");
      }
      if (vc == null) {
         throw FaultUtil.createEntityNotFound(vcIdX,
               "Requested entity does not exist");
      }

      IVirtualCenter virtualCenter = new VirtualCenter();
      List<InventoryDatastoreClusterNode> nodes;
      try {
         nodes = virtualCenter.getDatastoreClusterList(vc, clusterPath,
               "VIRTUAL_CENTER");
      } catch (VCObjectNotFoundException e) {
         // Uses the same exception mapping as datastore listing, with a cluster-specific message
         // for the server error.
         throw FaultUtil.createEntityNotFound(clusterIdX, 
               "Host or cluster does not exist in VC");
      } catch (VCServerException e) {
         throw FaultUtil.createUnexpectedFault(e, 
               "Could not list datastore clusters from VC");
      } catch (VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }
      if (nodes == null || nodes.isEmpty()) {
         // The empty list is immutable.
         return Collections.emptyList();
      }
      List<DatastoreClusterInfo> retVal = new ArrayList<DatastoreClusterInfo>(nodes.size());
      for (InventoryDatastoreClusterNode node : nodes) {
         retVal.add(buildDatastoreClusterInfo(node, vcIdX, clusterIdX));
      }
      return retVal;
   }

   /**
    * Integer division truncates toward zero, so partial megabytes are dropped.
    */
   private static long getMB(long bytes) {
      return bytes / MB;
   }  

   public DatastoreSpaceRequirement[] getDatastoreRequirement(
            DatastoreRequirementSpec spec) {

      // This method requires the single VC configuration view privilege, whereas the listing
      // methods accept either of two privileges.
      PermissionUtil.enforcePrivilege(this.apiCtx,
            AdminPrivilege.VC_CONFIG_VIEW,
            "Insufficient permission to perform operation");
      
      // Validation can overwrite spec flags, such as isPersistent and the separate-disk options,
      // before the branch below reads them.
      validateDataRequirementSpec(spec);
      // Delegate to method handling instant or LC clones
      if ("INSTANT_CLONE_ENGINE".equals(spec.source)
               || "VIEW_COMPOSER".equals(spec.source)) {
         // Any other source that passes validation, such as FULL_CLONE, gets a single OS row whose
         // only value is minDiskSize.
         return getDatastoreRequirementForInstantOrLinkedClones(spec);
      }

      DatastoreSpaceRequirement[] fcSpace = new DatastoreSpaceRequirement[1];

      DatastoreSpaceRequirement os = new DatastoreSpaceRequirement();
      fcSpace[0] = os;

      // The size is in GB: the number of VMs still to create times the per-VM space of the
      // template.
      double diskSize = getRequiredSpaceGivenTemplateOrMasterImage(spec);

      os.setDiskType("OS");
      os.minDiskSize = diskSize;

      return fcSpace;
   }   
   
   /**
    * Helper method to retrieve Datastore(s) configuration.
    * It keeps the inventory nodes retrieved while listing the datastores
    * and later uses them for the vmCount calculation, so that VC is not
    * polled again for the list of datastores.
    */
   public DatastoreInfo[] listDatastoresByDesktopOrFarm(DatastoreSpec spec) {
      PermissionUtil.enforceAtLeastOnePrivilege(this.apiCtx, Arrays.asList(
            AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
            "Insufficient permission to perform operation");
      // The holder constructor rejects a spec that has neither or both of desktopId and farmId. It
      // can also take the host or cluster from the pool's provisioning settings. Because it runs
      // outside the try, its faults propagate unchanged.
      DatastoreSpecHolder holder = new DatastoreSpecHolder(spec);
      List<DatastoreInfo> datastores = null;
      try {
         HostOrClusterIdX clusterIdX = new HostOrClusterIdX(
               holder.getHostOrClusterId());
         // The VC internal id comes from the host/cluster id and is passed to populateNumberOfVMs
         // for the VM count query.
         String vcId = clusterIdX.getVirtualCenterId().getInternalId();
         List<InventoryDatastoreNode> nodeList = new ArrayList<>();
         datastores = listDatastoresByHostOrCluster(this.apiCtx.getVDIContext(),
               clusterIdX, nodeList);
         if (datastores == null || datastores.size() == 0) {
            // Returning early also skips the VM count, because there is nothing to populate.
            return new DatastoreInfo[0];
         }
         if (!holder.isSkipVMCount()) {
            // Manual farms and desktops without automated data set skipVMCount, so their
            // numberOfVMs fields stay unset.
            populateNumberOfVMs(holder, vcId, datastores, nodeList);
         }
      } catch (Exception e) {
         // Any exception thrown before datastores is assigned is rethrown as an unexpected fault.
         // Once the datastores are listed, a failure while counting is only logged, and the
         // datastores are returned with whatever counts were already filled in.
         if(datastores == null){
            throw FaultUtil.createUnexpectedFault(e, "Problem in retrieving datastore infos.");
         } else {
             LOGGER.warn("There was a problem in calculating number of VMs. Returning datastores.", e);
         }
      }
      return datastores.toArray(new DatastoreInfo[datastores.size()]);
   }

   
   /**
    * Computes the full-clone estimate. With a desktopId, it counts the machines already in the
    * pool using an LDAP filter on the pool DN and sizes only the growth. For example, a poolSize
    * of 10 with 4 existing machines gives 6 new VMs, and at 44 GB each that is 264 GB. With 12
    * existing machines the growth is 0, so the result is 0. A farmId is not consulted here.
    */
   private double getRequiredSpaceGivenTemplateOrMasterImage(DatastoreRequirementSpec spec) {
      double minSpaceRequired = 0;

      try {
         int newPoolSize = 0;
         double minSpace = 0;

         if (spec.desktopId != null) {
            DALObjectStore machineObjectStore = MachineEntityDefinition.MACHINE_COMMON_LDAP_ENTITY
                     .getObjectStore(apiCtx.getDALContext());
            DesktopIdX idx = new DesktopIdX(spec.desktopId);
            String poolDN = LocalLDAPObjectStoreFactories.POOL.getDN(idx
                     .getInternalId());

            /* Retrieve the current size of the Pool */
            AttrFilter dnFilter = AttrFilter.EqualsIgnoreCase(
                     MachineEntityDefinition.DESKTOP_DN, poolDN);
            int currentSize = machineObjectStore.countWithFilter(dnFilter);

            if (currentSize > spec.poolSize) {
               // Growth is clamped at zero, so shrinking a pool never yields negative space.
               newPoolSize = 0;
            } else {
               newPoolSize = spec.poolSize - currentSize;
            }

         } else {
            // Without a desktop there is no existing pool to subtract, so the full requested size
            // counts.
            newPoolSize = spec.poolSize;
         }
         minSpace = minRequiredSpace(new VmTemplateIdX(spec.vmTemplateId), 
                  spec.useVsan, spec.isPersistent);
         minSpaceRequired = newPoolSize * minSpace;

      } catch (Exception e) {
         // Every failure, including the invalid-template fault from minRequiredSpace, is rethrown
         // as a generic unexpected fault.
         throw FaultUtil.createUnexpectedFault(e,
                  "Unable to retrieve datastore requirement.");
      }

      return minSpaceRequired;

   }  
   
   
   /**
    * Builds the rows for linked and instant clones. The OS row is always added first, then a
    * PERSISTENT row if persistent disks are separate, then a REPLICA row if replicas are separate.
    * The entity is the desktop id if one is set, otherwise the farm id, which may be null for a
    * new pool.
    */
   private DatastoreSpaceRequirement[] getDatastoreRequirementForInstantOrLinkedClones(
            DatastoreRequirementSpec spec) {
      List<DatastoreSpaceRequirement> dataSpaceRequirement = new ArrayList<>();
      double userDiskSizeInGB = 0;
      // Only persistent VIEW_COMPOSER pools carry a user disk. userDiskSize is divided by 1024.0,
      // so 2048 becomes 2.0, and every other case keeps 0, which makes all user values 0.
      if (spec.isPersistent
               && "VIEW_COMPOSER".equals(spec.source)) {
         userDiskSizeInGB = spec.userDiskSize / 1024.0;
      }
      DatastoreRequirement dataReq = null;
      try {
         dataReq = getSVIDatastoreRequirementForSnapshot(
                  spec.desktopId != null ? spec.desktopId : spec.farmId,
                  spec.getPoolSize(), new BaseImageVmIdX(spec.getVmId()), spec
                           .getSnapshotId().getId(), userDiskSizeInGB,
                  spec.useVsan, spec.isPersistent);
      } catch (Exception e) {
         // Validation failures inside the helpers, such as a pool size of 0 or an unknown
         // snapshot, are all rethrown as this generic unexpected fault.
         throw FaultUtil
                  .createUnexpectedFault(
                           e,
                           "Unable to retrieve datastore requirement.");
      }
      if (dataReq != null) {
         populateOSDisks(dataReq, dataSpaceRequirement, spec.useSeparatePersistentAndOSDisk, spec.useSeparateReplicaAndOSDisk, spec.source);
         populatePersistentDisks(dataReq, dataSpaceRequirement, spec.useSeparatePersistentAndOSDisk);
         populateReplicaDisks(dataReq, dataSpaceRequirement, spec.useSeparateReplicaAndOSDisk);
      }

      return dataSpaceRequirement
               .toArray(new DatastoreSpaceRequirement[dataSpaceRequirement
                        .size()]);
   }
   
   /**
    * First builds combined totals. When replicas live on a separate datastore for VIEW_COMPOSER or
    * INSTANT_CLONE_ENGINE, the OS totals exclude the replica cost. Otherwise the replica cost is
    * folded into every total. The user totals always include the OS amount. For example, with
    * minOS 10, minUser 4 and replicas 20 and no separation, the OS row's minimum is 10 + 4 + 20 =
    * 34. With separate replicas only, it is 14.
    */
   private void populateOSDisks(DatastoreRequirement dataReq,
            List<DatastoreSpaceRequirement> dataSpaceRequirement,
            boolean useSeparatePersistentAndOSDisk, boolean useSeparateReplicaAndOSDisk,
            String source) {
      DatastoreRequirement req = new DatastoreRequirement();

      // Calculate total size requirements from separate OS and Replica disk
      if (useSeparateReplicaAndOSDisk
               && ("VIEW_COMPOSER".equals(source) || "INSTANT_CLONE_ENGINE"
                        .equals(source))) {
         req.setMinOS(dataReq.getMinOS());
         req.setMidOS(dataReq.getMidOS());
         req.setMaxOS(dataReq.getMaxOS());
         req.setCostOfReplicas(dataReq.getCostOfReplicas());
         req.setMinUser(dataReq.getMinOS() + dataReq.getMinUser());
         req.setMidUser(dataReq.getMidOS() + dataReq.getMidUser());
         req.setMaxUser(dataReq.getMaxOS() + dataReq.getMaxUser());

      } else {
         req.setMinOS(dataReq.getMinOS() + dataReq.getCostOfReplicas());
         req.setMidOS(dataReq.getMidOS() + dataReq.getCostOfReplicas());
         req.setMaxOS(dataReq.getMaxOS() + dataReq.getCostOfReplicas());
         req.setCostOfReplicas(dataReq.getCostOfReplicas());
         req.setMinUser(dataReq.getMinOS() + dataReq.getMinUser()
                  + dataReq.getCostOfReplicas());
         req.setMidUser(dataReq.getMidOS() + dataReq.getMidUser()
                  + dataReq.getCostOfReplicas());
         req.setMaxUser(dataReq.getMaxOS() + dataReq.getMaxUser()
                  + dataReq.getCostOfReplicas());
      }

      /* OS */
      DatastoreSpaceRequirement os = new DatastoreSpaceRequirement();

      os.setDiskType("OS");

      // With a separate persistent datastore, the OS row holds only the OS totals, because
      // populatePersistentDisks reports the user share in its own row. Otherwise the OS row
      // carries the combined OS-plus-user totals.
      if (useSeparatePersistentAndOSDisk) {
         os.minDiskSize = req.getMinOS();
         os.midDiskSize = req.getMidOS();
         os.maxDiskSize = req.getMaxOS();
      } else {
         os.minDiskSize = req.getMinUser();
         os.midDiskSize = req.getMidUser();
         os.maxDiskSize = req.getMaxUser();
      }
      dataSpaceRequirement.add(os);
   }
   
   
   private void populateReplicaDisks(DatastoreRequirement dataReq,
            List<DatastoreSpaceRequirement> dataSpaceRequirement,
            boolean useSeparateReplicaAndOSDisk) {
      /* Replica Disk */
      if (useSeparateReplicaAndOSDisk) {
         // The replica row sets only the minimum, equal to the replica cost, which is 0 when the
         // pool already has machines.
         DatastoreSpaceRequirement replica = new DatastoreSpaceRequirement();
         replica.setDiskType("REPLICA");
         replica.minDiskSize = dataReq.getCostOfReplicas();
         dataSpaceRequirement.add(replica);
      }
   }

   private void populatePersistentDisks(DatastoreRequirement dataReq,
            List<DatastoreSpaceRequirement> dataSpaceRequirement,
            boolean useSeparatePersistentAndOSDisk) {
      // Persistent Disk
      if (useSeparatePersistentAndOSDisk) {
         // This row uses the raw user values from dataReq, not the combined totals built in
         // populateOSDisks, so the user share is not counted twice.
         DatastoreSpaceRequirement persistent = new DatastoreSpaceRequirement();
         persistent.setDiskType("PERSISTENT");
         persistent.minDiskSize = dataReq.getMinUser();
         persistent.midDiskSize = dataReq.getMidUser();
         persistent.maxDiskSize = dataReq.getMaxUser();

         dataSpaceRequirement.add(persistent);
      }
      
   }

   /**
    * Returns the per-VM GB for a full clone: the template disk size in GB times the integer value
    * of the full-clone cost factor, plus the memory in GB. Without vSAN, every factor is 1. For
    * example, a 40 GB disk with factor 1 and 4096 MB of memory gives 40 + 4.0 = 44.
    */
   private double minRequiredSpace(VmTemplateIdX vmTemplateId, boolean useVsan, boolean isPersistent) {
      Utility.validateNotNull(vmTemplateId, "template == null");
      double minSpaceRequirement = 0;
      VirtualCenterIdX vcId = vmTemplateId.getVirtualCenterId();
      VirtualSANManager mgr = new VirtualSANManager(apiCtx);
      // Without VSAN all cost factors are 1.
      VsanDatastoreCost vsanCost = null;
      if (useVsan) {
         vsanCost = mgr.getVsanDatastoreCostForFullClone(vcId, isPersistent);
      } else {
         vsanCost = new VsanDatastoreCost(1, 1, 1, 1);
      }
      double requiredSpace = 0;
      double vmMemSizeInGB = 0;

      List<VmTemplateInfo> templateInfo = VmTemplateManager.list(
               apiCtx.getVDIContext(), vcId, null, vmTemplateId);
      // An unknown template id is reported as an invalid argument. The caller then rewraps it as
      // an unexpected fault.
      if (templateInfo.isEmpty()) {
         throw FaultUtil.createInvalidArgument("vmTemplateId",
                  "Invalid VM Template Id.");
      }
      // If the first listed template's id differs from the requested id, the disk and memory
      // values stay 0, and so does the result.
      if (templateInfo.get(0).id.getId().equals(vmTemplateId.getId())) {
         vmMemSizeInGB = (templateInfo.get(0).getMemoryMB().intValue() / 1024.0);
         requiredSpace =  templateInfo.get(0).getDiskSizeInBytes() / (1024 * 1024 * 1024);
      }

      minSpaceRequirement = (requiredSpace * vsanCost.getFullCloneFactor()
               .intValue()) + vmMemSizeInGB;

      return minSpaceRequirement;
   }


   /**
    * The pool size must be positive. With an entity, the machines already in its pool are counted
    * through the pool DN. If any exist, the pool is in edit mode and only the growth is sized. For
    * example, a requested size of 20 with 15 existing machines gives 5 new VMs in edit mode, and a
    * requested size of 10 with 12 existing gives 0. Without an entity, the full size is used and
    * edit mode stays off.
    */
   private DatastoreRequirement getSVIDatastoreRequirementForSnapshot(
            EntityId entityId, int newPoolSize, BaseImageVmIdX vmIdX,
            String snapshotId, double userDiskSizeInGB, boolean useVsan, boolean isPersistent)
            throws VCServerException, ADAMServerException {
      Utility.validateNotNull(vmIdX, "BaseImageVm == null");
      Utility.validateNotNull(snapshotId, "snapshotId == null");
      Utility.validateArgument(newPoolSize > 0, "newPoolSize <= 0");
      boolean editMode = false;
      // Calculate the Delta disks size.
      if (entityId != null) {
         int currentSize = 0;
         DALObjectStore machineObjectStore = MachineEntityDefinition.MACHINE_COMMON_LDAP_ENTITY
                  .getObjectStore(apiCtx.getDALContext());
         String poolDN = null;

         if (entityId instanceof DesktopId) {
            DesktopIdX desktopIdx = new DesktopIdX((DesktopId) entityId);
            poolDN = LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdx
                     .getInternalId());
         } else if (entityId instanceof FarmId) {
            FarmIdX farmIdX = new FarmIdX((FarmId) entityId);
            poolDN = LocalLDAPObjectStoreFactories.POOL.getDN(farmIdX
                     .getInternalId());
         }

         /* Retrieve the current size of the Pool */
         AttrFilter dnFilter = AttrFilter.EqualsIgnoreCase(
                  MachineEntityDefinition.DESKTOP_DN, poolDN);
         currentSize = machineObjectStore.countWithFilter(dnFilter);

         if (currentSize > 0) {
            editMode = true;
         }
         if (currentSize > newPoolSize) {
            newPoolSize = 0;
         } else {
            newPoolSize = newPoolSize - currentSize;
         }
      }
      return computeSVIStorageRequirements(vmIdX, snapshotId,
               newPoolSize, userDiskSizeInGB, editMode, useVsan, isPersistent);
   }

   /**
    * Produces min, mid and max totals in GB for the OS, user and replica shares. For example, a 32
    * GB disk snapshot with 4096 MB of memory, no reservation, 10 new VMs, factors of 1 and no edit
    * mode gives maxOS disk 320, swap 40 and replicas 64. The resulting minOS is 80, midOS is 200
    * and maxOS is 360. The user values are 0.2, 0.5 and 1.0 times 10 times the user disk size.
    */
   private DatastoreRequirement computeSVIStorageRequirements(
            BaseImageVmIdX vmIdX, String snapshotId, int newPoolSize,
            double userDiskSizeInGB, boolean editMode, boolean useVsan, boolean isPersistent)
            throws VCServerException {
      DatastoreRequirement requirement = new DatastoreRequirement();
      VirtualCenterIdX vcId = vmIdX.getVirtualCenterId();
      VirtualSANManager mgr = new VirtualSANManager(apiCtx);

      // Without VSAN all cost factors are 1.
      VsanDatastoreCost vsanCost = null;
      if (useVsan) {
         vsanCost = mgr.getVsanDatastoreCostForLinkedClone(vcId, isPersistent);
      } else {
         vsanCost = new VsanDatastoreCost(1, 1, 1, 1);
      }

      double vmMemSizeInMB = 0;
      double reservedMemory = 0;
      double vmDiskSizeInKB = 0;

      List<BaseImageSnapshotInfo> snapshotInfos = BaseImageSnapshotManager
               .list(apiCtx.getVDIContext(), vmIdX, snapshotId);

      // An unknown snapshot is reported as an invalid argument on snapshotId.
      if (snapshotInfos.isEmpty()) {
         throw FaultUtil.createInvalidArgument("snapshotId",
                  "Invalid snapshot Id.");
      }

      // If the first listed snapshot's id differs from the requested id, memory, reservation and
      // disk size all stay 0.
      if (snapshotInfos.get(0).id.getId().equals(snapshotId)) {
         vmMemSizeInMB = snapshotInfos.get(0).getMemoryMB().intValue();
         reservedMemory = snapshotInfos.get(0).getMemoryReservationMB().longValue();
         vmDiskSizeInKB = snapshotInfos.get(0).getDiskSizeInBytes() / KB;
      }

      double vmMemSizeInGB = vmMemSizeInMB / KB;
      // Dividing KB by MB (1,048,576) gives GB. For example, 33,554,432 KB becomes 32 GB.
      double vmDiskSizeInGB = vmDiskSizeInKB / (double) MB;
      double maxOsDiskSizeInGB = newPoolSize * vmDiskSizeInGB;
      double maxUserDiskSizeInGB = newPoolSize * userDiskSizeInGB;

      double maxMemSwapSizeInGB = 0;
      // Swap disk will not be required if reserved memory if equal to vm
      // physical memory.
      if (reservedMemory == vmMemSizeInMB) {
         maxMemSwapSizeInGB = 0;
      } else
               // Consider swap disk to be created for the maximum pool size
               // which is same as newPoolSize currently.
               maxMemSwapSizeInGB = newPoolSize * vmMemSizeInGB;

      // Two copies of the base disk are counted for replicas.
      double costOfReplicas = 2 * vmDiskSizeInGB;

      // no replica disks required if its edit mode.
      if (editMode == true) {
         costOfReplicas = 0;
      }
      
      // When there is no swap, the minimum OS amount falls back to memory size times pool growth,
      // for example 10 × 4 GB = 40. Otherwise it is twice the swap total. In both cases it is
      // scaled by the OS factor.
      if (maxMemSwapSizeInGB == 0) {
         requirement
                  .setMinOS(1 * newPoolSize * vmMemSizeInGB * vsanCost.getOsFactor().intValue());
      } else {
         requirement.setMinOS(2 * maxMemSwapSizeInGB * vsanCost.getOsFactor().intValue());
      }
      // Only the OS disk part is scaled by the OS factor in the mid and max values. The swap is
      // added unscaled.
      requirement.setMidOS(0.5 * maxOsDiskSizeInGB * vsanCost.getOsFactor().intValue() + maxMemSwapSizeInGB);
      requirement.setMaxOS(maxOsDiskSizeInGB * vsanCost.getOsFactor().intValue() + maxMemSwapSizeInGB);

      // The replica factor scales the replica cost, and in edit mode the cost is 0 whatever the
      // factor.
      requirement.setCostOfReplicas(costOfReplicas * vsanCost.getReplicaFactor().intValue());

      // The user minimum, midpoint and maximum assume 20 %, 50 % and 100 % of the full user disks,
      // each scaled by the user data factor.
      requirement.setMinUser(0.2 * maxUserDiskSizeInGB * vsanCost.getUserDataFactor().intValue());
      requirement.setMidUser(0.5 * maxUserDiskSizeInGB * vsanCost.getUserDataFactor().intValue());
      requirement.setMaxUser(maxUserDiskSizeInGB * vsanCost.getUserDataFactor().intValue());

      return requirement;
   }

   /**
    * The order matters. The shared validator runs first, then the base checks, which may rewrite
    * spec flags even if the request is rejected later. Only after that are specs naming both
    * desktopId and farmId refused, and the source and type are checked against the existing
    * desktop or farm.
    */
   private void validateDataRequirementSpec(DatastoreRequirementSpec spec) {
      SPEC_UTIL.validate(spec);
      validateBaseFields(spec);
      if (spec.farmId != null && spec.desktopId != null) {
         throw FaultUtil.createInvalidRequest(
                  "Only one of desktopId/farmId is accepted.");
      }
      if (spec.desktopId != null) {
         validateDesktopFields(spec);
      } else if (spec.farmId != null) {
         validateFarmFields(spec);
      }
   }

   private void validateFarmFields(DatastoreRequirementSpec spec) {
      FarmRetrievalManager mgr = new FarmRetrievalManager(apiCtx);
      FarmInfo farmInfo = mgr.get(spec.farmId);
      // The farm's stored source must equal the requested source exactly.
      if (!farmInfo.source.equals(spec.source)) {
         throw FaultUtil.createInvalidArgument("source",
                  "Farm source does not match.");
      }
   }

   private void validateDesktopFields(DatastoreRequirementSpec spec) {
      DesktopManager mgr = new DesktopManager(apiCtx);
      DesktopSummaryView desktopSummary = mgr.getSummaryView(spec.desktopId);
      // A FULL_CLONE request matches a desktop whose stored source is VIRTUAL_CENTER. Any other
      // source must match the stored source exactly.
      if ("FULL_CLONE".equals(spec.source)) {
         if (!"VIRTUAL_CENTER"
                  .equals(desktopSummary.desktopSummaryData.source)) {
            throw FaultUtil.createInvalidArgument("source",
                     "Desktop source does not match.");
         }
      } else {
         if (!spec.source.equals(desktopSummary.desktopSummaryData.source)) {
            throw FaultUtil.createInvalidArgument("source",
                     "Desktop source does not match.");
         }
      }

      // Persistent requests require a DEDICATED desktop and non-persistent requests require a
      // FLOATING one, so any other assignment fails both checks.
      if (spec.isPersistent
               && !DEDICATED
                        .equals(desktopSummary.desktopSummaryData.userAssignment)) {
         throw FaultUtil.createInvalidArgument("isPersistent",
                  "Desktop type does not match.");
      }

      if (!spec.isPersistent
               && !FLOATING
                        .equals(desktopSummary.desktopSummaryData.userAssignment)) {
         throw FaultUtil.createInvalidArgument("isPersistent",
                  "Desktop type does not match.");
      }
   }

   private void validateBaseFields(DatastoreRequirementSpec spec) {
      // A farm cannot use full clones and is forced to be non-persistent without a separate
      // persistent disk. These writes change the caller's spec object.
      if (spec.isFarm) {
         if ("FULL_CLONE".equals(spec.source)) {
            throw FaultUtil.createInvalidArgument("source",
                     "Full Clone Provisioning not allowed for Farms.");
         }
         spec.isPersistent = false;
         spec.useSeparatePersistentAndOSDisk = false;
      }
      // A floating VIEW_COMPOSER pool cannot ask for a separate persistent disk. This check runs
      // after the farm override, so farms never trip it.
      if ("VIEW_COMPOSER".equals(spec.source)
               && !spec.isPersistent && spec.useSeparatePersistentAndOSDisk) {
         throw FaultUtil.createInvalidArgument("isPersistent",
                  "Cannot use separate persistent disk when the pool is of type Floating.");
      }
      // Instant clones and full clones never get a separate persistent disk, and full clones also
      // never get a separate replica disk. These flags are cleared rather than rejected.
      if ("INSTANT_CLONE_ENGINE".equals(spec.source)
               || "FULL_CLONE"
                        .equals(spec.source)) {
         spec.useSeparatePersistentAndOSDisk = false;
      }
      if ("FULL_CLONE".equals(spec.source)) {
         spec.useSeparateReplicaAndOSDisk = false;
      }
   }

   private void populateNumberOfVMs(DatastoreSpecHolder holder, String vcId,
            List<DatastoreInfo> datastores, List<InventoryDatastoreNode> nodeList)
            throws VCServerException, VCObjectNotFoundException,
            ADAMServerException {
      // Maps datastore names to managed object ids. Collectors.toMap throws IllegalStateException
      // when two nodes share a name, and listDatastoresByDesktopOrFarm catches that, logs it and
      // returns the datastores without counts.
      Map<String, String> dsNameToMoRefIdMap = nodeList.stream()
               .collect(Collectors.toMap(InventoryNode::getName, InventoryNode::getId));
      
      Map<String, Integer> result;
      try {
         // The counts are scoped to the resolved pool id and the datastore ids in this VC.
         result = new VirtualCenter().getVMsOnDatastores(this.apiCtx.getVDIContext(),
                  holder.getPoolId(), dsNameToMoRefIdMap.values(), vcId);
      } catch (VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }
      // An empty result leaves every numberOfVMs unchanged. Otherwise each datastore's count is
      // looked up through the id mapped from its name.
      if (!result.isEmpty()) {
         for (DatastoreInfo datastore : datastores) {
            datastore.datastoreData.numberOfVMs = result.get(dsNameToMoRefIdMap.get(datastore.datastoreData.name));
         }
      } 
   }  
   
   /**
    * Non-static, so it can reach the outer apiCtx. It resolves the host or cluster, the pool's
    * internal id, and whether VM counting applies.
    */
   private class DatastoreSpecHolder {

      private HostOrClusterId hostOrClusterId;
      private String poolId;
      private boolean skipVMCount;

      public DatastoreSpecHolder(DatastoreSpec spec) {
         // Exactly one of desktopId and farmId must be set.
         if ((spec.desktopId == null && spec.farmId == null)
                  || (spec.desktopId != null && spec.farmId != null)) {
            throw FaultUtil.createInvalidRequest(
                     "Either desktopId or farmId is required to perform this operation");
         }
         // A host or cluster given in the spec takes precedence. The pool's provisioning settings
         // are used only when it is null.
         this.hostOrClusterId = spec.hostOrClusterId;
         if (spec.desktopId != null) {
            populateDesktopInfo(spec);
         } else {
            populateFarmInfo(spec);
         }
      }

      private void populateFarmInfo(DatastoreSpec spec) {
         FarmRetrievalManager farmManager = new FarmRetrievalManager(DatastoreManager.this.apiCtx);
         FarmInfo farmInfo = farmManager.get(spec.farmId);

         // A MANUAL farm returns early with skipVMCount set, leaving poolId null and the host or
         // cluster exactly as the spec gave it.
         if ("MANUAL".equals(farmInfo.type)) {
            this.skipVMCount = true;
            return;
         }
         if (this.hostOrClusterId == null) {
            this.hostOrClusterId = farmInfo.automatedFarmData.virtualCenterProvisioningSettings.virtualCenterProvisioningData.hostOrCluster;
         }
         // The pool id is the farm's internal id, and populateNumberOfVMs passes it to the VM
         // count query.
         this.poolId = new FarmIdX(spec.farmId).getInternalId();
      }

      private void populateDesktopInfo(DatastoreSpec spec) {
         DesktopRetrievalManager deskManager = new DesktopRetrievalManager(DatastoreManager.this.apiCtx);
         DesktopInfo desktopInfo = deskManager.get(spec.desktopId);

         // A desktop without automated data is handled like a manual farm: it skips counting, and
         // poolId stays null.
         if (desktopInfo.automatedDesktopData == null) {
            this.skipVMCount = true;
            return;
         }
         if (this.hostOrClusterId == null) {
            this.hostOrClusterId = desktopInfo.automatedDesktopData.virtualCenterProvisioningSettings.virtualCenterProvisioningData.hostOrCluster;
         }
         // The pool id is the desktop's internal id.
         this.poolId = new DesktopIdX(spec.desktopId).getInternalId();
      }

      public HostOrClusterId getHostOrClusterId() {
         return hostOrClusterId;
      }

      public String getPoolId() {
         return poolId;
      }

      public boolean isSkipVMCount() {
         return skipVMCount;
      }

   }   
   
      
   /**
    * Walks every tracked pool and keeps only automated desktops and automated RDS farms whose
    * datastore list contains this datastore's internal id. For each match it reports the name, the
    * farm flag, the source, persistence, the other datastores and the used space in MB.
    */
   public DesktopOrFarmDatastoreUsageInfo[] getUsage(DatastoreId id) {
      PermissionUtil.enforceAtLeastOnePrivilege(this.apiCtx, Arrays.asList(
            AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
            "Insufficient permission to perform operation");
      List<DesktopOrFarmDatastoreUsageInfo> results = new ArrayList<>();
      Set<PoolInformation> pools = DesktopTracker.getInstance().getAllPools();
      String datastoreId = new DatastoreIdX(id).getInternalId();
      for (PoolInformation pool : pools) {
         // Manual pools and manual farms are skipped before any datastore check.
         if(pool.isManualPool() || pool.isManualFarm()) {
            continue;
         }
         List<String> vmDatastores = pool.getVmDatastores();
         // An unmodifiable view protects the tracker's list. The copy made below is the only list
         // that gets changed.
         List<String> datastores = vmDatastores == null ? null : Collections.unmodifiableList(vmDatastores);
         if(datastores == null || !datastores.contains(datastoreId)) {
            continue;
         }
         String poolType = DesktopEntityDefinition.getPoolType(pool.getPoolType());
         // Only AUTOMATED pools and RDS pools that are automated farms pass this check.
         if(!("AUTOMATED".equals(poolType)
                  || ("RDS".equals(poolType) && pool.isAutomatedFarm()))) {
            continue;
         }
         DesktopOrFarmDatastoreUsageInfo usageInfo = new DesktopOrFarmDatastoreUsageInfo();
         // The denormalized CN is preferred, and the plain CN is used when it is absent.
         usageInfo.name = pool.getDenormalizedCN().orElseGet(() -> pool.getCn());
         usageInfo.isFarm = pool.isAutomatedFarm();
         // Automated RDS farms are reported with the VIEW_COMPOSER source. Other pools keep the
         // source derived from their pool type.
         if (pool.isAutomatedFarm()
                  && "RDS".equals(DesktopEntityDefinition.getPoolSource(pool.getPoolType()))) {
            usageInfo.source = "VIEW_COMPOSER";
         } else {
            usageInfo.source = DesktopEntityDefinition.getPoolSource(pool.getPoolType());
         }
         usageInfo.isPersistent = pool.getPoolType().isPersistent();
         // With more than one datastore, the others are listed. For example, [A, B, C] with this
         // datastore B gives [A, C]. With a single datastore, the field is left unset. remove
         // drops only the first match.
         if (datastores.size() > 1) {
            List<String> otherDatastores= datastores.stream().collect(Collectors.toList());
            otherDatastores.remove(datastoreId);
            usageInfo.otherDatastoreNames = otherDatastores.toArray(new String[otherDatastores.size()]);
         }
         String vcGuid = new DatastoreIdX(id).getVirtualCenterId().getInternalId();
         // The used space is computed against the VC cache of the VC that owns this datastore.
         usageInfo.usedSpaceMB = getCurrentPoolDiskSize(apiCtx.getVDIContext(), pool, vcGuid, datastoreId);
         results.add(usageInfo);
      }
      return results.toArray(new DesktopOrFarmDatastoreUsageInfo[results.size()]);
   } 

   //Return the pool's disk size that is located on this datastore
   private long getCurrentPoolDiskSize(VDIContext ctx, PoolInformation pool, String vcGuid, String datastoreId) {
      // The datastore is looked up in the VC cache by its path id. If it is found and its type is
      // vSAN, the pool's driver is cast to VirtualCenterDriver for protection factor lookups. The
      // per-VM sizes in KB are summed and converted to MB by truncating division, so 5,000,000 KB
      // becomes 4882 MB. If the datastore is not cached, every disk of each VM is counted.
      long sizeInKB = 0;
      boolean useVsan = false;
      VirtualCenterDriver vcDriver = null;
      Set<MachineInformation> vms = pool.getMachines();

      VcCachingManager vccache = VcCachingManager.getInstance(vcGuid);
      CachedDatastore dscache = vccache.getDatastoreByPath(datastoreId);
      if (dscache != null && VSAN_DATASTORE_TYPE.equalsIgnoreCase(dscache.getSummaryType())) {
         useVsan = true;
         vcDriver = (VirtualCenterDriver) pool.getDriver();
      } 

      for (MachineInformation vm : vms) {
         // Each machine is treated as a VmInformation to get its moid. A VM missing from the cache
         // contributes 0.
         CachedVirtualMachine cachedvm = vccache.getVirtualMachine(((VmInformation)vm).getMoid());
         sizeInKB += getVirtualMachineDiskSize(ctx, vccache, dscache, cachedvm, useVsan, vcDriver);
      }

      // From KB to MB
      return (sizeInKB / KB);
   }

   /**
    * Adds the capacity of each cached disk that sits on this datastore, comparing moids
    * case-insensitively, or of every disk when the datastore is unknown. On vSAN, each disk is
    * multiplied by its per-VM, per-disk protection factor. For example, a 41,943,040 KB disk with
    * factor 2 counts as 83,886,080 KB.
    */
   private long getVirtualMachineDiskSize(VDIContext ctx, 
          VcCachingManager vccache,
		  CachedDatastore dscache,
          CachedVirtualMachine cachedvm,
          boolean useVsan,
          VirtualCenterDriver vcDriver) {
      long sizeInKB = 0;
      if (cachedvm != null) {
         List<String> diskIds = cachedvm.getVirtualDiskIds();
         if (diskIds != null) {
            for (String diskId : diskIds) {
               int vsanFactor = 1;
               // Disks missing from the cache are skipped rather than counted as zero-size.
               CachedVirtualDisk disk = vccache.getVirtualDisk(diskId);
               if (disk != null &&
            	   (dscache == null ||
            	   dscache.getMoid().equalsIgnoreCase(disk.getDatastoreMoid()))) {
                  if(useVsan) {
                     // The factor is looked up only for disks that passed the datastore check.
                     // Non-vSAN disks keep a factor of 1.
                     vsanFactor = SPBMUtils.getVsanDataProtectionFactor(vcDriver, cachedvm.getMoid(), disk.getKey());
                  }
                  sizeInKB += disk.getCapacityInKB() * vsanFactor;
               }
            }
         }
      }
      return sizeInKB;
   }
}
