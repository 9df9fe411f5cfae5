// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VmTemplateId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface VmTemplate extends ManagedObject {
   void list(@name("vcId") VirtualCenterId vcId, Future<VmTemplateInfo[]> f);

   void listByDatacenter(@name("dcId") DatacenterId dcId, Future<VmTemplateInfo[]> f);

   public static class VmTemplateIncompatibleReasons extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean unsupportedOS;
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

      public void setDatacenter(DatacenterId datacenter) {
         this.datacenter = datacenter;
      }

      public Long getDiskSizeInBytes() {
         return diskSizeInBytes;
      }

      public void setDiskSizeInBytes(Long diskSizeInBytes) {
         this.diskSizeInBytes = diskSizeInBytes;
      }

      public void setHardwareVersion(Integer hardwareVersion) {
         this.hardwareVersion = hardwareVersion;
      }

      public void setId(VmTemplateId id) {
         this.id = id;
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

      public void setName(String name) {
         this.name = name;
      }

      public void setOperatingSystem(String operatingSystem) {
         this.operatingSystem = operatingSystem;
      }

      public void setOperatingSystemDisplayName(String operatingSystemDisplayName) {
         this.operatingSystemDisplayName = operatingSystemDisplayName;
      }

      public void setPath(String path) {
         this.path = path;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public void setVGPUType(String vGPUType) {
         this.vGPUType = vGPUType;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }
   }
}
