// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface BaseImageSnapshot extends ManagedObject {
   void list(@name("vmId") BaseImageVmId vmId, Future<BaseImageSnapshotInfo[]> f);

   public static class BaseImageSnapshotIncompatibleReasons extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean incompatibleInstantCloneVmHwVersion;
      public Boolean poweredOn;
   }

   public static class BaseImageSnapshotInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean carbonBlackReadyToClone;
      public Integer carbonBlackScanPercentage;
      public Calendar createTime;
      public String description;
      public Long diskSizeInBytes;
      public Boolean enable3DSupport;
      public Integer hardwareVersion;
      public BaseImageSnapshotId id;
      public BaseImageSnapshotIncompatibleReasons incompatibleReasons;
      public Integer maxNumberOfMonitors;
      public String maxResolutionOfAnyOneMonitor;
      public Integer memoryMB;
      public Long memoryReservationMB;
      public String name;
      public Integer numCPU;
      public Integer numCoresPerSocket;
      public String path;
      public String refId;
      public String renderer3D;
      public Double totalVideoMemoryMB;
      public String vGPUType;
      public VirtualCenterId virtualCenter;

      public void setCarbonBlackReadyToClone(Boolean carbonBlackReadyToClone) {
         this.carbonBlackReadyToClone = carbonBlackReadyToClone;
      }

      public void setCarbonBlackScanPercentage(Integer carbonBlackScanPercentage) {
         this.carbonBlackScanPercentage = carbonBlackScanPercentage;
      }

      public void setCreateTime(Calendar createTime) {
         this.createTime = createTime;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public Long getDiskSizeInBytes() {
         return diskSizeInBytes;
      }

      public void setDiskSizeInBytes(Long diskSizeInBytes) {
         this.diskSizeInBytes = diskSizeInBytes;
      }

      public void setEnable3DSupport(Boolean enable3DSupport) {
         this.enable3DSupport = enable3DSupport;
      }

      public void setHardwareVersion(Integer hardwareVersion) {
         this.hardwareVersion = hardwareVersion;
      }

      public void setId(BaseImageSnapshotId id) {
         this.id = id;
      }

      public void setIncompatibleReasons(BaseImageSnapshotIncompatibleReasons incompatibleReasons) {
         this.incompatibleReasons = incompatibleReasons;
      }

      public void setMaxNumberOfMonitors(Integer maxNumberOfMonitors) {
         this.maxNumberOfMonitors = maxNumberOfMonitors;
      }

      public void setMaxResolutionOfAnyOneMonitor(String maxResolutionOfAnyOneMonitor) {
         this.maxResolutionOfAnyOneMonitor = maxResolutionOfAnyOneMonitor;
      }

      public Integer getMemoryMB() {
         return memoryMB;
      }

      public void setMemoryMB(Integer memoryMB) {
         this.memoryMB = memoryMB;
      }

      public Long getMemoryReservationMB() {
         return memoryReservationMB;
      }

      public void setMemoryReservationMB(Long memoryReservationMB) {
         this.memoryReservationMB = memoryReservationMB;
      }

      public void setName(String name) {
         this.name = name;
      }

      public void setNumCPU(Integer numCPU) {
         this.numCPU = numCPU;
      }

      public void setNumCoresPerSocket(Integer numCoresPerSocket) {
         this.numCoresPerSocket = numCoresPerSocket;
      }

      public void setPath(String path) {
         this.path = path;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public void setRenderer3D(String renderer3D) {
         this.renderer3D = renderer3D;
      }

      public void setTotalVideoMemoryMB(Double totalVideoMemoryMB) {
         this.totalVideoMemoryMB = totalVideoMemoryMB;
      }

      public void setVGPUType(String vGPUType) {
         this.vGPUType = vGPUType;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }
   }
}
