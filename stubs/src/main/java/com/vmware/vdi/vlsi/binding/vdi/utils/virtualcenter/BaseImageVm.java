// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface BaseImageVm extends ManagedObject {
   void get(BaseImageVmId id, Future<BaseImageVmInfo> f);

   void list(VirtualCenterId vcId, Boolean filterIncompatibleVms, Future<BaseImageVmInfo[]> f);

   void listByDatacenter(DatacenterId dcId, Boolean filterIncompatibleVms, Future<BaseImageVmInfo[]> f);

   public static class BaseImageVmIncompatibleReasons extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean inUseByDesktop;
      public Boolean inUseByInstantCloneDesktop;
      public Boolean inUseByLinkedCloneDesktop;
      public Boolean instantInternal;
      public Boolean noSnapshots;
      public Boolean unsupportedOS;
      public Boolean unsupportedOSForLinkedCloneFarm;
      public Boolean viewComposerReplica;

      public Boolean getInUseByDesktop() {
         return inUseByDesktop;
      }

      public void setInUseByDesktop(Boolean inUseByDesktop) {
         this.inUseByDesktop = inUseByDesktop;
      }

      public Boolean getInUseByInstantCloneDesktop() {
         return inUseByInstantCloneDesktop;
      }

      public void setInUseByInstantCloneDesktop(Boolean inUseByInstantCloneDesktop) {
         this.inUseByInstantCloneDesktop = inUseByInstantCloneDesktop;
      }

      public Boolean getInUseByLinkedCloneDesktop() {
         return inUseByLinkedCloneDesktop;
      }

      public void setInUseByLinkedCloneDesktop(Boolean inUseByLinkedCloneDesktop) {
         this.inUseByLinkedCloneDesktop = inUseByLinkedCloneDesktop;
      }

      public Boolean getInstantInternal() {
         return instantInternal;
      }

      public void setInstantInternal(Boolean instantInternal) {
         this.instantInternal = instantInternal;
      }

      public Boolean getNoSnapshots() {
         return noSnapshots;
      }

      public void setNoSnapshots(Boolean noSnapshots) {
         this.noSnapshots = noSnapshots;
      }

      public Boolean getUnsupportedOS() {
         return unsupportedOS;
      }

      public void setUnsupportedOS(Boolean unsupportedOS) {
         this.unsupportedOS = unsupportedOS;
      }

      public Boolean getUnsupportedOSForLinkedCloneFarm() {
         return unsupportedOSForLinkedCloneFarm;
      }

      public void setUnsupportedOSForLinkedCloneFarm(Boolean unsupportedOSForLinkedCloneFarm) {
         this.unsupportedOSForLinkedCloneFarm = unsupportedOSForLinkedCloneFarm;
      }

      public Boolean getViewComposerReplica() {
         return viewComposerReplica;
      }

      public void setViewComposerReplica(Boolean viewComposerReplica) {
         this.viewComposerReplica = viewComposerReplica;
      }
   }

   public static class BaseImageVmInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DatacenterId datacenter;
      public BaseImageVmId id;
      public BaseImageVmIncompatibleReasons incompatibleReasons;
      public String name;
      public String networkType;
      public Integer numNics;
      public String operatingSystem;
      public String operatingSystemDisplayName;
      public String path;
      public String refId;
      public VirtualCenterId virtualCenter;

      public DatacenterId getDatacenter() {
         return datacenter;
      }

      public void setDatacenter(DatacenterId datacenter) {
         this.datacenter = datacenter;
      }

      public BaseImageVmId getId() {
         return id;
      }

      public void setId(BaseImageVmId id) {
         this.id = id;
      }

      public BaseImageVmIncompatibleReasons getIncompatibleReasons() {
         return incompatibleReasons;
      }

      public void setIncompatibleReasons(BaseImageVmIncompatibleReasons incompatibleReasons) {
         this.incompatibleReasons = incompatibleReasons;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getNetworkType() {
         return networkType;
      }

      public void setNetworkType(String networkType) {
         this.networkType = networkType;
      }

      public Integer getNumNics() {
         return numNics;
      }

      public void setNumNics(Integer numNics) {
         this.numNics = numNics;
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

      public VirtualCenterId getVirtualCenter() {
         return virtualCenter;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }
   }
}
