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
      public Long lastUpdatedTimestamp;
      public String name;
      public String refId;
      public String status;
      public Boolean thumbprintAccepted;
   }

   public static class DatastoreData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean accessible;
      public Long capacityMB;
      public String datastoreType;
      public Long freeSpaceMB;
      public DatastoreId id;
      public String name;
      public String path;
      public String url;

      public Boolean getAccessible() {
         return accessible;
      }

      public Long getCapacityMB() {
         return capacityMB;
      }

      public String getDatastoreType() {
         return datastoreType;
      }

      public void setId(DatastoreId id) {
         this.id = id;
      }

      public String getName() {
         return name;
      }

      public String getPath() {
         return path;
      }

      public String getUrl() {
         return url;
      }
   }

   public static class HostData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String apiVersion;
      public String clusterName;
      public Integer cpuMhz;
      public Long memorySizeBytes;
      public String name;
      public Integer numCpuCores;
      public Integer numMachines;
      public Integer overallCpuUsage;
      public Integer overallMemoryUsageMB;
      public String status;
      public String[] vGPUTypes;
      public String version;

      public Integer getCpuMhz() {
         return cpuMhz;
      }

      public Long getMemorySizeBytes() {
         return memorySizeBytes;
      }

      public String getName() {
         return name;
      }

      public Integer getNumCpuCores() {
         return numCpuCores;
      }

      public String getStatus() {
         return status;
      }

      public String getVersion() {
         return version;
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

      public String getInstanceUuid() {
         return instanceUuid;
      }

      public String getName() {
         return name;
      }

      public String getVersion() {
         return version;
      }
   }

   public static class VirtualCenterHealthInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ConnectionServerConnectionData[] connectionServerData;
      public VirtualCenterHealthData data;
      public DatastoreData[] datastoreData;
      public HostData[] hostData;
      public VirtualCenterId id;
      public String refId;

      public VirtualCenterHealthData getData() {
         return data;
      }

      public DatastoreData[] getDatastoreData() {
         return datastoreData;
      }

      public HostData[] getHostData() {
         return hostData;
      }

      public VirtualCenterId getId() {
         return id;
      }
   }
}
