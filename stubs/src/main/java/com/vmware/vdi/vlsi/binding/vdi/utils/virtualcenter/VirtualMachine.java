// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface VirtualMachine extends ManagedObject {
   void list(VirtualCenterId vcId, Future<VirtualMachineInfo[]> f);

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

      public Boolean getInUseByLocalDesktop() {
         return inUseByLocalDesktop;
      }

      public void setInUseByLocalDesktop(Boolean inUseByLocalDesktop) {
         this.inUseByLocalDesktop = inUseByLocalDesktop;
      }

      public Boolean getInUseByNonLocalDesktop() {
         return inUseByNonLocalDesktop;
      }

      public void setInUseByNonLocalDesktop(Boolean inUseByNonLocalDesktop) {
         this.inUseByNonLocalDesktop = inUseByNonLocalDesktop;
      }

      public Boolean getIncompatableGRIDvGPUs() {
         return incompatableGRIDvGPUs;
      }

      public void setIncompatableGRIDvGPUs(Boolean incompatableGRIDvGPUs) {
         this.incompatableGRIDvGPUs = incompatableGRIDvGPUs;
      }

      public Boolean getInstantCloneBaseImage() {
         return instantCloneBaseImage;
      }

      public void setInstantCloneBaseImage(Boolean instantCloneBaseImage) {
         this.instantCloneBaseImage = instantCloneBaseImage;
      }

      public Boolean getInstantInternal() {
         return instantInternal;
      }

      public void setInstantInternal(Boolean instantInternal) {
         this.instantInternal = instantInternal;
      }

      public Boolean getUnsupportedOS() {
         return unsupportedOS;
      }

      public void setUnsupportedOS(Boolean unsupportedOS) {
         this.unsupportedOS = unsupportedOS;
      }

      public Boolean getViewComposerBaseImage() {
         return viewComposerBaseImage;
      }

      public void setViewComposerBaseImage(Boolean viewComposerBaseImage) {
         this.viewComposerBaseImage = viewComposerBaseImage;
      }

      public Boolean getViewComposerReplica() {
         return viewComposerReplica;
      }

      public void setViewComposerReplica(Boolean viewComposerReplica) {
         this.viewComposerReplica = viewComposerReplica;
      }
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

      public Integer getHardwareVersion() {
         return hardwareVersion;
      }

      public void setHardwareVersion(Integer hardwareVersion) {
         this.hardwareVersion = hardwareVersion;
      }

      public MachineId getId() {
         return id;
      }

      public void setId(MachineId id) {
         this.id = id;
      }

      public VirtualMachineIncompatibleReasons getIncompatibleReasons() {
         return incompatibleReasons;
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
   }
}
