// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.statistics;

import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface VirtualCenterStatistics extends ManagedObject {
   void getSummaryStatistics(VirtualCenterId virtualCenterId, Future<VirtualCenterSummaryStatistics> future);

   void listSummaryStatistics(Future<VirtualCenterSummaryStatistics[]> future);

   public static class DataStoreSummaryStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean accessible;
      public Long capacityMB;
      public String dataStoreType;
      public Long freeSpaceMB;
      public String name;
      public String path;
      public String url;

      public Boolean getAccessible() {
         return accessible;
      }

      public void setAccessible(Boolean accessible) {
         this.accessible = accessible;
      }

      public void setCapacityMB(Long capacityMB) {
         this.capacityMB = capacityMB;
      }

      public void setDataStoreType(String dataStoreType) {
         this.dataStoreType = dataStoreType;
      }

      public void setFreeSpaceMB(Long freeSpaceMB) {
         this.freeSpaceMB = freeSpaceMB;
      }

      public void setName(String name) {
         this.name = name;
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

   public static class HostSummaryStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer cpuMhz;
      public Long memorySizeBytes;
      public String name;
      public Integer numCpuCores;
      public Integer overallCpuUsage;
      public Integer overallMemoryUsageMB;
      public String status;
      public String version;

      public void setCpuMhz(Integer cpuMhz) {
         this.cpuMhz = cpuMhz;
      }

      public void setMemorySizeBytes(Long memorySizeBytes) {
         this.memorySizeBytes = memorySizeBytes;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public void setNumCpuCores(Integer numCpuCores) {
         this.numCpuCores = numCpuCores;
      }

      public void setOverallCpuUsage(Integer overallCpuUsage) {
         this.overallCpuUsage = overallCpuUsage;
      }

      public void setOverallMemoryUsageMB(Integer overallMemoryUsageMB) {
         this.overallMemoryUsageMB = overallMemoryUsageMB;
      }

      public void setStatus(String status) {
         this.status = status;
      }

      public void setVersion(String version) {
         this.version = version;
      }
   }

   public static class VirtualCenterSummaryStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DataStoreSummaryStatistics[] dataStoreSummaryStatistics;
      public HostSummaryStatistics[] hostSummaryStatistics;
      public VirtualCenterId id;
      public String instanceUuid;
      public String name;
      public String version;

      public DataStoreSummaryStatistics[] getDataStoreSummaryStatistics() {
         return dataStoreSummaryStatistics;
      }

      public void setDataStoreSummaryStatistics(DataStoreSummaryStatistics[] dataStoreSummaryStatistics) {
         this.dataStoreSummaryStatistics = dataStoreSummaryStatistics;
      }

      public HostSummaryStatistics[] getHostSummaryStatistics() {
         return hostSummaryStatistics;
      }

      public void setHostSummaryStatistics(HostSummaryStatistics[] hostSummaryStatistics) {
         this.hostSummaryStatistics = hostSummaryStatistics;
      }

      public VirtualCenterId getId() {
         return id;
      }

      public void setId(VirtualCenterId id) {
         this.id = id;
      }

      public void setInstanceUuid(String instanceUuid) {
         this.instanceUuid = instanceUuid;
      }

      public void setName(String name) {
         this.name = name;
      }

      public void setVersion(String version) {
         this.version = version;
      }
   }
}
