// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.health.VirtualCenterHealth;
import com.vmware.vdi.vlsi.cname.CName;

public class VirtualCenterHealthCName {
   public static class ConnectionServerConnectionDataCName extends CName<VirtualCenterHealth.ConnectionServerConnectionData> {
      public final CertificateHealthDataCName certificateHealth;
      public final CName<String> lastUpdatedTimestamp;
      public final CName<String> refId;
      public final CName<String> status;
      public final CName<String> thumbprintAccepted;

      public ConnectionServerConnectionDataCName() {
         this("");
      }

      public ConnectionServerConnectionDataCName(String prefix) {
         super(prefix);
         this.certificateHealth = new CertificateHealthDataCName(child("certificateHealth"));
         this.lastUpdatedTimestamp = new CName<>(child("lastUpdatedTimestamp"));
         this.refId = new CName<>(child("refId"));
         this.status = new CName<>(child("status"));
         this.thumbprintAccepted = new CName<>(child("thumbprintAccepted"));
      }
   }

   public static class DatastoreDataCName extends CName<VirtualCenterHealth.DatastoreData> {
      public final CName<Boolean> accessible;
      public final CName<String> capacityMB;
      public final CName<String> datastoreType;
      public final CName<String> freeSpaceMB;
      public final CName<String> name;
      public final CName<String> url;

      public DatastoreDataCName() {
         this("");
      }

      public DatastoreDataCName(String prefix) {
         super(prefix);
         this.accessible = new CName<>(child("accessible"));
         this.capacityMB = new CName<>(child("capacityMB"));
         this.datastoreType = new CName<>(child("datastoreType"));
         this.freeSpaceMB = new CName<>(child("freeSpaceMB"));
         this.name = new CName<>(child("name"));
         this.url = new CName<>(child("url"));
      }
   }

   public static class HostDataCName extends CName<VirtualCenterHealth.HostData> {
      public final CName<String> apiVersion;
      public final CName<String> clusterName;
      public final CName<String> cpuMhz;
      public final CName<String> memorySizeBytes;
      public final CName<String> name;
      public final CName<String> numCpuCores;
      public final CName<String> overallCpuUsage;
      public final CName<String> overallMemoryUsageMB;
      public final CName<String> status;
      public final CName<String> vGPUTypes;
      public final CName<String> version;

      public HostDataCName() {
         this("");
      }

      public HostDataCName(String prefix) {
         super(prefix);
         this.apiVersion = new CName<>(child("apiVersion"));
         this.clusterName = new CName<>(child("clusterName"));
         this.cpuMhz = new CName<>(child("cpuMhz"));
         this.memorySizeBytes = new CName<>(child("memorySizeBytes"));
         this.name = new CName<>(child("name"));
         this.numCpuCores = new CName<>(child("numCpuCores"));
         this.overallCpuUsage = new CName<>(child("overallCpuUsage"));
         this.overallMemoryUsageMB = new CName<>(child("overallMemoryUsageMB"));
         this.status = new CName<>(child("status"));
         this.vGPUTypes = new CName<>(child("vGPUTypes"));
         this.version = new CName<>(child("version"));
      }
   }

   public static class VirtualCenterHealthDataCName extends CName<VirtualCenterHealth.VirtualCenterHealthData> {
      public final CName<String> apiVersion;
      public final CName<String> build;
      public final CName<String> instanceUuid;
      public final CName<String> name;
      public final CName<String> version;

      public VirtualCenterHealthDataCName() {
         this("");
      }

      public VirtualCenterHealthDataCName(String prefix) {
         super(prefix);
         this.apiVersion = new CName<>(child("apiVersion"));
         this.build = new CName<>(child("build"));
         this.instanceUuid = new CName<>(child("instanceUuid"));
         this.name = new CName<>(child("name"));
         this.version = new CName<>(child("version"));
      }
   }

   public static class VirtualCenterHealthInfoCName extends CName<VirtualCenterHealth.VirtualCenterHealthInfo> {
      public final VirtualCenterHealthDataCName data;
      public final CName<String> refId;

      public VirtualCenterHealthInfoCName() {
         this("");
      }

      public VirtualCenterHealthInfoCName(String prefix) {
         super(prefix);
         this.data = new VirtualCenterHealthDataCName(child("data"));
         this.refId = new CName<>(child("refId"));
      }
   }
}
