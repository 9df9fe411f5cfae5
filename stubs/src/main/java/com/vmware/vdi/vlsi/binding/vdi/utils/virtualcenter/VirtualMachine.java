// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface VirtualMachine extends ManagedObject {
   void list(@name("vcId") VirtualCenterId vcId, Future<VirtualMachineInfo[]> f);

   public static class VirtualMachineIncompatibleReasons extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean inUseByLocalDesktop;
      public Boolean inUseByNonLocalDesktop;
      public Boolean incompatableGRIDvGPUs;
      public Boolean instantCloneBaseImage;
      public Boolean instantInternal;
      public Boolean unsupportedOS;
      public Boolean viewComposerBaseImage;
      public Boolean viewComposerReplica;
   }

   public static class VirtualMachineInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer hardwareVersion;
      public MachineId id;
      public VirtualMachineIncompatibleReasons incompatibleReasons;
      public String name;
      public String operatingSystem;
      public String operatingSystemDisplayName;
      public String path;
      public String refId;
      public String vGPUType;

      public void setHardwareVersion(Integer hardwareVersion) {
         this.hardwareVersion = hardwareVersion;
      }

      public void setId(MachineId id) {
         this.id = id;
      }

      public void setIncompatibleReasons(VirtualMachineIncompatibleReasons incompatibleReasons) {
         this.incompatibleReasons = incompatibleReasons;
      }

      public String getName() {
         return name;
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
   }
}
