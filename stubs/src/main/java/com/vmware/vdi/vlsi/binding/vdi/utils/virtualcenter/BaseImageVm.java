// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface BaseImageVm extends ManagedObject {
   void get(@name("id") BaseImageVmId id, Future<BaseImageVmInfo> f);

   void list(@name("vcId") VirtualCenterId vcId, @name("filterIncompatibleVms") Boolean filterIncompatibleVms, Future<BaseImageVmInfo[]> f);

   void listByDatacenter(@name("dcId") DatacenterId dcId, @name("filterIncompatibleVms") Boolean filterIncompatibleVms, Future<BaseImageVmInfo[]> f);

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

      public void setDatacenter(DatacenterId datacenter) {
         this.datacenter = datacenter;
      }

      public void setId(BaseImageVmId id) {
         this.id = id;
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

      public void setNetworkType(String networkType) {
         this.networkType = networkType;
      }

      public void setNumNics(Integer numNics) {
         this.numNics = numNics;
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

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }
   }
}
