// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VmTemplateId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface VmTemplate extends ManagedObject {
   void list(VirtualCenterId vcId, Future<VmTemplateInfo[]> f);

   void listByDatacenter(DatacenterId dcId, Future<VmTemplateInfo[]> f);

   public static class VmTemplateIncompatibleReasons extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean unsupportedOS;

      public Boolean getUnsupportedOS() {
         return unsupportedOS;
      }

      public void setUnsupportedOS(Boolean unsupportedOS) {
         this.unsupportedOS = unsupportedOS;
      }
   }

   public static class VmTemplateInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DatacenterId datacenter;
      public Long diskSizeInBytes;
      public Integer hardwareVersion;
      public VmTemplateId id;
      public VmTemplateIncompatibleReasons incompatibleReasons;
      public Integer memoryMB;
      public String name;
      public String operatingSystem;
      public String operatingSystemDisplayName;
      public String path;
      public String refId;
      public String vGPUType;
      public VirtualCenterId virtualCenter;

      public DatacenterId getDatacenter() {
         return datacenter;
      }

      public void setDatacenter(DatacenterId datacenter) {
         this.datacenter = datacenter;
      }

      public Long getDiskSizeInBytes() {
         return diskSizeInBytes;
      }

      public void setDiskSizeInBytes(Long diskSizeInBytes) {
         this.diskSizeInBytes = diskSizeInBytes;
      }

      public Integer getHardwareVersion() {
         return hardwareVersion;
      }

      public void setHardwareVersion(Integer hardwareVersion) {
         this.hardwareVersion = hardwareVersion;
      }

      public VmTemplateId getId() {
         return id;
      }

      public void setId(VmTemplateId id) {
         this.id = id;
      }

      public VmTemplateIncompatibleReasons getIncompatibleReasons() {
         return incompatibleReasons;
      }

      public void setIncompatibleReasons(VmTemplateIncompatibleReasons incompatibleReasons) {
         this.incompatibleReasons = incompatibleReasons;
      }

      public Integer getMemoryMB() {
         return memoryMB;
      }

      public void setMemoryMB(Integer memoryMB) {
         this.memoryMB = memoryMB;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getOperatingSystem() {
         return operatingSystem;
      }

      public void setOperatingSystem(String operatingSystem) {
         this.operatingSystem = operatingSystem;
      }

      public String getOperatingSystemDisplayName() {
         return operatingSystemDisplayName;
      }

      public void setOperatingSystemDisplayName(String operatingSystemDisplayName) {
         this.operatingSystemDisplayName = operatingSystemDisplayName;
      }

      public String getPath() {
         return path;
      }

      public void setPath(String path) {
         this.path = path;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public String getVGPUType() {
         return vGPUType;
      }

      public void setVGPUType(String vGPUType) {
         this.vGPUType = vGPUType;
      }

      public VirtualCenterId getVirtualCenter() {
         return virtualCenter;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }
   }
}
