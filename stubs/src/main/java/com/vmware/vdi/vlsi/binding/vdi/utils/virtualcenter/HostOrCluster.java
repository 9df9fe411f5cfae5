// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface HostOrCluster extends ManagedObject {
   void getHostOrClusterTree(@name("datacenterId") DatacenterId datacenterId, Future<HostOrClusterTreeNode> _f);

   public static class HostOrClusterIncompatibleReasons extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean allHostsDisconnected;
      public Boolean incompatibleInstantCloneDesktops;
      public Boolean incompatibleNativeSnapshots;
      public Boolean incompatibleStandaloneHostForInstantClone;
      public Boolean incompatibleStorageAccelerator;
      public Boolean incompatibleVSAN;
      public Boolean incompatiblevGPUType;
      public Boolean noHostsInCluster;
      public Boolean unsupportedESXVersion;

      public void setIncompatibleStandaloneHostForInstantClone(Boolean incompatibleStandaloneHostForInstantClone) {
         this.incompatibleStandaloneHostForInstantClone = incompatibleStandaloneHostForInstantClone;
      }

      public void setIncompatiblevGPUType(Boolean incompatiblevGPUType) {
         this.incompatiblevGPUType = incompatiblevGPUType;
      }
   }

   public static class HostOrClusterInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean cluster;
      public DatacenterId datacenter;
      public HostOrClusterId id;
      public HostOrClusterIncompatibleReasons incompatibleReasons;
      public String name;
      public String path;
      public String refId;
      public String[] vGPUTypes;
      public VirtualCenterId virtualCenter;

      public HostOrClusterId getId() {
         return id;
      }

      public String getPath() {
         return path;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class HostOrClusterTreeContainer extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public HostOrClusterTreeNode[] children;
      public String name;
      public String path;
      public String type;

      public HostOrClusterTreeNode[] getChildren() {
         return children;
      }
   }

   public static class HostOrClusterTreeNode extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean container;
      public HostOrClusterInfo info;
      public HostOrClusterTreeContainer treeContainer;

      public Boolean isContainer() {
         return container;
      }

      public HostOrClusterInfo getInfo() {
         return info;
      }

      public HostOrClusterTreeContainer getTreeContainer() {
         return treeContainer;
      }
   }
}
