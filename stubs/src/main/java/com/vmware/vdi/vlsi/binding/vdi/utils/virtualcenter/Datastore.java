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
import com.vmware.vim.vmomi.core.Future;

public interface Datastore extends ManagedObject {
   void getDatastoreRequirements(DatastoreRequirementSpec spec, Future<DatastoreSpaceRequirement[]> f);

   void getUsage(DatastoreId id, Future<DesktopOrFarmDatastoreUsageInfo[]> future);

   void listDatastoreClustersByHostOrCluster(HostOrClusterId hostOrCluster, Future<DatastoreClusterInfo[]> f);

   void listDatastoresByDesktopOrFarm(DatastoreSpec spec, Future<DatastoreInfo[]> future);

   void listDatastoresByHostOrCluster(HostOrClusterId hostOrCluster, Future<DatastoreInfo[]> f);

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

      public Long getCapacityMB() {
         return capacityMB;
      }

      public void setCapacityMB(Long capacityMB) {
         this.capacityMB = capacityMB;
      }

      public DatacenterId getDatacenter() {
         return datacenter;
      }

      public void setDatacenter(DatacenterId datacenter) {
         this.datacenter = datacenter;
      }

      public DatastoreInfo[] getDatastores() {
         return datastores;
      }

      public void setDatastores(DatastoreInfo[] datastores) {
         this.datastores = datastores;
      }

      public Long getFreeSpaceMB() {
         return freeSpaceMB;
      }

      public void setFreeSpaceMB(Long freeSpaceMB) {
         this.freeSpaceMB = freeSpaceMB;
      }

      public HostOrClusterId getHostOrCluster() {
         return hostOrCluster;
      }

      public void setHostOrCluster(HostOrClusterId hostOrCluster) {
         this.hostOrCluster = hostOrCluster;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getPath() {
         return path;
      }

      public void setPath(String path) {
         this.path = path;
      }

      public VirtualCenterId getVirtualCenter() {
         return virtualCenter;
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

      public DatastoreClusterData getDatastoreClusterData() {
         return datastoreClusterData;
      }

      public void setDatastoreClusterData(DatastoreClusterData datastoreClusterData) {
         this.datastoreClusterData = datastoreClusterData;
      }

      public DatastoreId getId() {
         return id;
      }

      public void setId(DatastoreId id) {
         this.id = id;
      }

      public String getRefId() {
         return refId;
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

      public Long getCapacityMB() {
         return capacityMB;
      }

      public void setCapacityMB(Long capacityMB) {
         this.capacityMB = capacityMB;
      }

      public DatacenterId getDatacenter() {
         return datacenter;
      }

      public void setDatacenter(DatacenterId datacenter) {
         this.datacenter = datacenter;
      }

      public String getDiskType() {
         return diskType;
      }

      public void setDiskType(String diskType) {
         this.diskType = diskType;
      }

      public String getFileSystemType() {
         return fileSystemType;
      }

      public void setFileSystemType(String fileSystemType) {
         this.fileSystemType = fileSystemType;
      }

      public Long getFreeSpaceMB() {
         return freeSpaceMB;
      }

      public void setFreeSpaceMB(Long freeSpaceMB) {
         this.freeSpaceMB = freeSpaceMB;
      }

      public HostOrClusterId getHostOrCluster() {
         return hostOrCluster;
      }

      public void setHostOrCluster(HostOrClusterId hostOrCluster) {
         this.hostOrCluster = hostOrCluster;
      }

      public DatastoreIncompatibleReasons getIncompatibleReasons() {
         return incompatibleReasons;
      }

      public void setIncompatibleReasons(DatastoreIncompatibleReasons incompatibleReasons) {
         this.incompatibleReasons = incompatibleReasons;
      }

      public Boolean getLocalDatastore() {
         return localDatastore;
      }

      public void setLocalDatastore(Boolean localDatastore) {
         this.localDatastore = localDatastore;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public Integer getNumberOfVMs() {
         return numberOfVMs;
      }

      public void setNumberOfVMs(Integer numberOfVMs) {
         this.numberOfVMs = numberOfVMs;
      }

      public String getPath() {
         return path;
      }

      public void setPath(String path) {
         this.path = path;
      }

      public VirtualCenterId getVirtualCenter() {
         return virtualCenter;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }

      public String getVmfsMajorVersion() {
         return vmfsMajorVersion;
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

      public Boolean getEsx51AndMoreThan32Hosts() {
         return esx51AndMoreThan32Hosts;
      }

      public void setEsx51AndMoreThan32Hosts(Boolean esx51AndMoreThan32Hosts) {
         this.esx51AndMoreThan32Hosts = esx51AndMoreThan32Hosts;
      }

      public Boolean getEsx65AndMoreThan64Hosts() {
         return esx65AndMoreThan64Hosts;
      }

      public void setEsx65AndMoreThan64Hosts(Boolean esx65AndMoreThan64Hosts) {
         this.esx65AndMoreThan64Hosts = esx65AndMoreThan64Hosts;
      }

      public Boolean getInaccessibleToSomeHosts() {
         return inaccessibleToSomeHosts;
      }

      public void setInaccessibleToSomeHosts(Boolean inaccessibleToSomeHosts) {
         this.inaccessibleToSomeHosts = inaccessibleToSomeHosts;
      }

      public Boolean getIncompatibleNativeSnapshots() {
         return incompatibleNativeSnapshots;
      }

      public void setIncompatibleNativeSnapshots(Boolean incompatibleNativeSnapshots) {
         this.incompatibleNativeSnapshots = incompatibleNativeSnapshots;
      }

      public Boolean getNotEsx51AndMoreThan8Hosts() {
         return notEsx51AndMoreThan8Hosts;
      }

      public void setNotEsx51AndMoreThan8Hosts(Boolean notEsx51AndMoreThan8Hosts) {
         this.notEsx51AndMoreThan8Hosts = notEsx51AndMoreThan8Hosts;
      }

      public Boolean getNotVmfs5AndMoreThan8Hosts() {
         return notVmfs5AndMoreThan8Hosts;
      }

      public void setNotVmfs5AndMoreThan8Hosts(Boolean notVmfs5AndMoreThan8Hosts) {
         this.notVmfs5AndMoreThan8Hosts = notVmfs5AndMoreThan8Hosts;
      }

      public Boolean getVmfs5AndMoreThan32Hosts() {
         return vmfs5AndMoreThan32Hosts;
      }

      public void setVmfs5AndMoreThan32Hosts(Boolean vmfs5AndMoreThan32Hosts) {
         this.vmfs5AndMoreThan32Hosts = vmfs5AndMoreThan32Hosts;
      }

      public Boolean getVmfs6AndMoreThan64Hosts() {
         return vmfs6AndMoreThan64Hosts;
      }

      public void setVmfs6AndMoreThan64Hosts(Boolean vmfs6AndMoreThan64Hosts) {
         this.vmfs6AndMoreThan64Hosts = vmfs6AndMoreThan64Hosts;
      }
   }

   public static class DatastoreInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DatastoreData datastoreData;
      public DatastoreId id;
      public String refId;

      public DatastoreData getDatastoreData() {
         return datastoreData;
      }

      public void setDatastoreData(DatastoreData datastoreData) {
         this.datastoreData = datastoreData;
      }

      public DatastoreId getId() {
         return id;
      }

      public void setId(DatastoreId id) {
         this.id = id;
      }

      public String getRefId() {
         return refId;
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

      public DesktopId getDesktopId() {
         return desktopId;
      }

      public void setDesktopId(DesktopId desktopId) {
         this.desktopId = desktopId;
      }

      public FarmId getFarmId() {
         return farmId;
      }

      public void setFarmId(FarmId farmId) {
         this.farmId = farmId;
      }

      public Boolean getIsFarm() {
         return isFarm;
      }

      public void setIsFarm(Boolean isFarm) {
         this.isFarm = isFarm;
      }

      public Boolean getIsPersistent() {
         return isPersistent;
      }

      public void setIsPersistent(Boolean isPersistent) {
         this.isPersistent = isPersistent;
      }

      public Integer getPoolSize() {
         return poolSize;
      }

      public void setPoolSize(Integer poolSize) {
         this.poolSize = poolSize;
      }

      public BaseImageSnapshotId getSnapshotId() {
         return snapshotId;
      }

      public void setSnapshotId(BaseImageSnapshotId snapshotId) {
         this.snapshotId = snapshotId;
      }

      public String getSource() {
         return source;
      }

      public void setSource(String source) {
         this.source = source;
      }

      public Boolean getUseSeparatePersistentAndOSDisk() {
         return useSeparatePersistentAndOSDisk;
      }

      public void setUseSeparatePersistentAndOSDisk(Boolean useSeparatePersistentAndOSDisk) {
         this.useSeparatePersistentAndOSDisk = useSeparatePersistentAndOSDisk;
      }

      public Boolean getUseSeparateReplicaAndOSDisk() {
         return useSeparateReplicaAndOSDisk;
      }

      public void setUseSeparateReplicaAndOSDisk(Boolean useSeparateReplicaAndOSDisk) {
         this.useSeparateReplicaAndOSDisk = useSeparateReplicaAndOSDisk;
      }

      public Boolean getUseVsan() {
         return useVsan;
      }

      public void setUseVsan(Boolean useVsan) {
         this.useVsan = useVsan;
      }

      public Double getUserDiskSize() {
         return userDiskSize;
      }

      public void setUserDiskSize(Double userDiskSize) {
         this.userDiskSize = userDiskSize;
      }

      public BaseImageVmId getVmId() {
         return vmId;
      }

      public void setVmId(BaseImageVmId vmId) {
         this.vmId = vmId;
      }

      public VmTemplateId getVmTemplateId() {
         return vmTemplateId;
      }

      public void setVmTemplateId(VmTemplateId vmTemplateId) {
         this.vmTemplateId = vmTemplateId;
      }
   }

   public static class DatastoreSpaceRequirement extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String diskType;
      public Double maxDiskSize;
      public Double midDiskSize;
      public Double minDiskSize;

      public String getDiskType() {
         return diskType;
      }

      public void setDiskType(String diskType) {
         this.diskType = diskType;
      }

      public Double getMaxDiskSize() {
         return maxDiskSize;
      }

      public void setMaxDiskSize(Double maxDiskSize) {
         this.maxDiskSize = maxDiskSize;
      }

      public Double getMidDiskSize() {
         return midDiskSize;
      }

      public void setMidDiskSize(Double midDiskSize) {
         this.midDiskSize = midDiskSize;
      }

      public Double getMinDiskSize() {
         return minDiskSize;
      }

      public void setMinDiskSize(Double minDiskSize) {
         this.minDiskSize = minDiskSize;
      }
   }

   public static class DatastoreSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DesktopId desktopId;
      public FarmId farmId;
      public HostOrClusterId hostOrClusterId;

      public DesktopId getDesktopId() {
         return desktopId;
      }

      public void setDesktopId(DesktopId desktopId) {
         this.desktopId = desktopId;
      }

      public FarmId getFarmId() {
         return farmId;
      }

      public void setFarmId(FarmId farmId) {
         this.farmId = farmId;
      }

      public HostOrClusterId getHostOrClusterId() {
         return hostOrClusterId;
      }

      public void setHostOrClusterId(HostOrClusterId hostOrClusterId) {
         this.hostOrClusterId = hostOrClusterId;
      }
   }

   public static class DesktopOrFarmDatastoreUsageInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean isFarm;
      public Boolean isPersistent;
      public String name;
      public String[] otherDatastoreNames;
      public String source;
      public Long usedSpaceMB;

      public Boolean getIsFarm() {
         return isFarm;
      }

      public void setIsFarm(Boolean isFarm) {
         this.isFarm = isFarm;
      }

      public Boolean getIsPersistent() {
         return isPersistent;
      }

      public void setIsPersistent(Boolean isPersistent) {
         this.isPersistent = isPersistent;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String[] getOtherDatastoreNames() {
         return otherDatastoreNames;
      }

      public void setOtherDatastoreNames(String[] otherDatastoreNames) {
         this.otherDatastoreNames = otherDatastoreNames;
      }

      public String getSource() {
         return source;
      }

      public void setSource(String source) {
         this.source = source;
      }

      public Long getUsedSpaceMB() {
         return usedSpaceMB;
      }

      public void setUsedSpaceMB(Long usedSpaceMB) {
         this.usedSpaceMB = usedSpaceMB;
      }
   }
}
