// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatastoreId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface VirtualCenterHealth extends ManagedObject {
   void get(VirtualCenterId id, Future<VirtualCenterHealthInfo> f);

   void list(Future<VirtualCenterHealthInfo[]> f);

   public static class CertificateHealth extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

   }

   public static class ConnectionServerConnectionData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CertificateHealthData certificateHealth;
      public ConnectionServerId id;
      public String lastUpdatedTimestamp;
      public String name;
      public String refId;
      public String status;
      public String thumbprintAccepted;

      public CertificateHealthData getCertificateHealth() {
         return certificateHealth;
      }

      public void setCertificateHealth(CertificateHealthData certificateHealth) {
         this.certificateHealth = certificateHealth;
      }

      public ConnectionServerId getId() {
         return id;
      }

      public void setId(ConnectionServerId id) {
         this.id = id;
      }

      public String getLastUpdatedTimestamp() {
         return lastUpdatedTimestamp;
      }

      public void setLastUpdatedTimestamp(String lastUpdatedTimestamp) {
         this.lastUpdatedTimestamp = lastUpdatedTimestamp;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }

      public String getThumbprintAccepted() {
         return thumbprintAccepted;
      }

      public void setThumbprintAccepted(String thumbprintAccepted) {
         this.thumbprintAccepted = thumbprintAccepted;
      }
   }

   public static class DatastoreData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean accessible;
      public String capacityMB;
      public String datastoreType;
      public String freeSpaceMB;
      public DatastoreId id;
      public String name;
      public String path;
      public String url;

      public Boolean getAccessible() {
         return accessible;
      }

      public void setAccessible(Boolean accessible) {
         this.accessible = accessible;
      }

      public String getCapacityMB() {
         return capacityMB;
      }

      public void setCapacityMB(String capacityMB) {
         this.capacityMB = capacityMB;
      }

      public String getDatastoreType() {
         return datastoreType;
      }

      public void setDatastoreType(String datastoreType) {
         this.datastoreType = datastoreType;
      }

      public String getFreeSpaceMB() {
         return freeSpaceMB;
      }

      public void setFreeSpaceMB(String freeSpaceMB) {
         this.freeSpaceMB = freeSpaceMB;
      }

      public DatastoreId getId() {
         return id;
      }

      public void setId(DatastoreId id) {
         this.id = id;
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

      public String getUrl() {
         return url;
      }

      public void setUrl(String url) {
         this.url = url;
      }
   }

   public static class HostData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String apiVersion;
      public String clusterName;
      public String cpuMhz;
      public String memorySizeBytes;
      public String name;
      public String numCpuCores;
      public Integer numMachines;
      public String overallCpuUsage;
      public String overallMemoryUsageMB;
      public String status;
      public String vGPUTypes;
      public String version;

      public String getApiVersion() {
         return apiVersion;
      }

      public void setApiVersion(String apiVersion) {
         this.apiVersion = apiVersion;
      }

      public String getClusterName() {
         return clusterName;
      }

      public void setClusterName(String clusterName) {
         this.clusterName = clusterName;
      }

      public String getCpuMhz() {
         return cpuMhz;
      }

      public void setCpuMhz(String cpuMhz) {
         this.cpuMhz = cpuMhz;
      }

      public String getMemorySizeBytes() {
         return memorySizeBytes;
      }

      public void setMemorySizeBytes(String memorySizeBytes) {
         this.memorySizeBytes = memorySizeBytes;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getNumCpuCores() {
         return numCpuCores;
      }

      public void setNumCpuCores(String numCpuCores) {
         this.numCpuCores = numCpuCores;
      }

      public Integer getNumMachines() {
         return numMachines;
      }

      public void setNumMachines(Integer numMachines) {
         this.numMachines = numMachines;
      }

      public String getOverallCpuUsage() {
         return overallCpuUsage;
      }

      public void setOverallCpuUsage(String overallCpuUsage) {
         this.overallCpuUsage = overallCpuUsage;
      }

      public String getOverallMemoryUsageMB() {
         return overallMemoryUsageMB;
      }

      public void setOverallMemoryUsageMB(String overallMemoryUsageMB) {
         this.overallMemoryUsageMB = overallMemoryUsageMB;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }

      public String getVGPUTypes() {
         return vGPUTypes;
      }

      public void setVGPUTypes(String vGPUTypes) {
         this.vGPUTypes = vGPUTypes;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }
   }

   public static class VirtualCenterHealthData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String apiVersion;
      public String build;
      public String instanceUuid;
      public String name;
      public Integer numDesktops;
      public Integer numMachines;
      public String version;
      public Boolean viewComposerConfigured;

      public String getApiVersion() {
         return apiVersion;
      }

      public void setApiVersion(String apiVersion) {
         this.apiVersion = apiVersion;
      }

      public String getBuild() {
         return build;
      }

      public void setBuild(String build) {
         this.build = build;
      }

      public String getInstanceUuid() {
         return instanceUuid;
      }

      public void setInstanceUuid(String instanceUuid) {
         this.instanceUuid = instanceUuid;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public Integer getNumDesktops() {
         return numDesktops;
      }

      public void setNumDesktops(Integer numDesktops) {
         this.numDesktops = numDesktops;
      }

      public Integer getNumMachines() {
         return numMachines;
      }

      public void setNumMachines(Integer numMachines) {
         this.numMachines = numMachines;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }

      public Boolean getViewComposerConfigured() {
         return viewComposerConfigured;
      }

      public void setViewComposerConfigured(Boolean viewComposerConfigured) {
         this.viewComposerConfigured = viewComposerConfigured;
      }
   }

   public static class VirtualCenterHealthInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public VirtualCenterHealthData data;
      public DatastoreData[] datastoreData;
      public HostData[] hostData;
      public VirtualCenterId id;
      public String refId;

      public VirtualCenterHealthData getData() {
         return data;
      }

      public void setData(VirtualCenterHealthData data) {
         this.data = data;
      }

      public DatastoreData[] getDatastoreData() {
         return datastoreData;
      }

      public void setDatastoreData(DatastoreData[] datastoreData) {
         this.datastoreData = datastoreData;
      }

      public HostData[] getHostData() {
         return hostData;
      }

      public void setHostData(HostData[] hostData) {
         this.hostData = hostData;
      }

      public VirtualCenterId getId() {
         return id;
      }

      public void setId(VirtualCenterId id) {
         this.id = id;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }
}
