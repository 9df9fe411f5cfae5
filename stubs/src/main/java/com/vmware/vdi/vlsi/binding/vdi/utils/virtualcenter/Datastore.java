// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatastoreId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VmTemplateId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface Datastore extends ManagedObject {
   void getDatastoreRequirements(@name("spec") DatastoreRequirementSpec spec, Future<DatastoreSpaceRequirement[]> f);

   void getUsage(@name("id") DatastoreId id, Future<DesktopOrFarmDatastoreUsageInfo[]> future);

   void listDatastoreClustersByHostOrCluster(@name("hostOrCluster") HostOrClusterId hostOrCluster, Future<DatastoreClusterInfo[]> f);

   void listDatastoresByDesktopOrFarm(@name("spec") DatastoreSpec spec, Future<DatastoreInfo[]> future);

   void listDatastoresByHostOrCluster(@name("hostOrCluster") HostOrClusterId hostOrCluster, Future<DatastoreInfo[]> f);

   public static class DatastoreClusterData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Long capacityMB;
      public DatacenterId datacenter;
      public DatastoreInfo[] datastores;
      public Long freeSpaceMB;
      public HostOrClusterId hostOrCluster;
      public String name;
      public String path;
      public VirtualCenterId virtualCenter;

      public void setCapacityMB(Long capacityMB) {
         this.capacityMB = capacityMB;
      }

      public void setDatacenter(DatacenterId datacenter) {
         this.datacenter = datacenter;
      }

      public void setDatastores(DatastoreInfo[] datastores) {
         this.datastores = datastores;
      }

      public void setFreeSpaceMB(Long freeSpaceMB) {
         this.freeSpaceMB = freeSpaceMB;
      }

      public void setHostOrCluster(HostOrClusterId hostOrCluster) {
         this.hostOrCluster = hostOrCluster;
      }

      public void setName(String name) {
         this.name = name;
      }

      public void setPath(String path) {
         this.path = path;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }
   }

   public static class DatastoreClusterInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DatastoreClusterData datastoreClusterData;
      public DatastoreId id;
      public String refId;

      public void setDatastoreClusterData(DatastoreClusterData datastoreClusterData) {
         this.datastoreClusterData = datastoreClusterData;
      }

      public DatastoreId getId() {
         return id;
      }

      public void setId(DatastoreId id) {
         this.id = id;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class DatastoreData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Long capacityMB;
      public DatacenterId datacenter;
      public String diskType;
      public String fileSystemType;
      public Long freeSpaceMB;
      public HostOrClusterId hostOrCluster;
      public DatastoreIncompatibleReasons incompatibleReasons;
      public Boolean localDatastore;
      public String name;
      public Integer numberOfVMs;
      public String path;
      public VirtualCenterId virtualCenter;
      public String vmfsMajorVersion;

      public void setCapacityMB(Long capacityMB) {
         this.capacityMB = capacityMB;
      }

      public void setDatacenter(DatacenterId datacenter) {
         this.datacenter = datacenter;
      }

      public void setDiskType(String diskType) {
         this.diskType = diskType;
      }

      public void setFileSystemType(String fileSystemType) {
         this.fileSystemType = fileSystemType;
      }

      public void setFreeSpaceMB(Long freeSpaceMB) {
         this.freeSpaceMB = freeSpaceMB;
      }

      public void setHostOrCluster(HostOrClusterId hostOrCluster) {
         this.hostOrCluster = hostOrCluster;
      }

      public void setIncompatibleReasons(DatastoreIncompatibleReasons incompatibleReasons) {
         this.incompatibleReasons = incompatibleReasons;
      }

      public void setLocalDatastore(Boolean localDatastore) {
         this.localDatastore = localDatastore;
      }

      public void setName(String name) {
         this.name = name;
      }

      public void setPath(String path) {
         this.path = path;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }

      public void setVmfsMajorVersion(String vmfsMajorVersion) {
         this.vmfsMajorVersion = vmfsMajorVersion;
      }
   }

   public static class DatastoreIncompatibleReasons extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean esx51AndMoreThan32Hosts;
      public Boolean esx65AndMoreThan64Hosts;
      public Boolean inaccessibleToSomeHosts;
      public Boolean incompatibleNativeSnapshots;
      public Boolean notEsx51AndMoreThan8Hosts;
      public Boolean notVmfs5AndMoreThan8Hosts;
      public Boolean vmfs5AndMoreThan32Hosts;
      public Boolean vmfs6AndMoreThan64Hosts;
   }

   public static class DatastoreInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DatastoreData datastoreData;
      public DatastoreId id;
      public String refId;

      public void setDatastoreData(DatastoreData datastoreData) {
         this.datastoreData = datastoreData;
      }

      public DatastoreId getId() {
         return id;
      }

      public void setId(DatastoreId id) {
         this.id = id;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class DatastoreRequirementSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DesktopId desktopId;
      public FarmId farmId;
      public Boolean isFarm;
      public Boolean isPersistent;
      public Integer poolSize;
      public BaseImageSnapshotId snapshotId;
      public String source;
      public Boolean useSeparatePersistentAndOSDisk;
      public Boolean useSeparateReplicaAndOSDisk;
      public Boolean useVsan;
      public Double userDiskSize;
      public BaseImageVmId vmId;
      public VmTemplateId vmTemplateId;

      public Integer getPoolSize() {
         return poolSize;
      }

      public BaseImageSnapshotId getSnapshotId() {
         return snapshotId;
      }

      public BaseImageVmId getVmId() {
         return vmId;
      }
   }

   public static class DatastoreSpaceRequirement extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String diskType;
      public Double maxDiskSize;
      public Double midDiskSize;
      public Double minDiskSize;

      public void setDiskType(String diskType) {
         this.diskType = diskType;
      }
   }

   public static class DatastoreSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DesktopId desktopId;
      public FarmId farmId;
      public HostOrClusterId hostOrClusterId;
   }

   public static class DesktopOrFarmDatastoreUsageInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean isFarm;
      public Boolean isPersistent;
      public String name;
      public String[] otherDatastoreNames;
      public String source;
      public Long usedSpaceMB;
   }
}
