// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface HostOrCluster extends ManagedObject {
   void getHostOrClusterTree(DatacenterId datacenterId, Future<HostOrClusterTreeNode> _f);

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

      public Boolean getAllHostsDisconnected() {
         return allHostsDisconnected;
      }

      public void setAllHostsDisconnected(Boolean allHostsDisconnected) {
         this.allHostsDisconnected = allHostsDisconnected;
      }

      public Boolean getIncompatibleInstantCloneDesktops() {
         return incompatibleInstantCloneDesktops;
      }

      public void setIncompatibleInstantCloneDesktops(Boolean incompatibleInstantCloneDesktops) {
         this.incompatibleInstantCloneDesktops = incompatibleInstantCloneDesktops;
      }

      public Boolean getIncompatibleNativeSnapshots() {
         return incompatibleNativeSnapshots;
      }

      public void setIncompatibleNativeSnapshots(Boolean incompatibleNativeSnapshots) {
         this.incompatibleNativeSnapshots = incompatibleNativeSnapshots;
      }

      public Boolean getIncompatibleStandaloneHostForInstantClone() {
         return incompatibleStandaloneHostForInstantClone;
      }

      public void setIncompatibleStandaloneHostForInstantClone(Boolean incompatibleStandaloneHostForInstantClone) {
         this.incompatibleStandaloneHostForInstantClone = incompatibleStandaloneHostForInstantClone;
      }

      public Boolean getIncompatibleStorageAccelerator() {
         return incompatibleStorageAccelerator;
      }

      public void setIncompatibleStorageAccelerator(Boolean incompatibleStorageAccelerator) {
         this.incompatibleStorageAccelerator = incompatibleStorageAccelerator;
      }

      public Boolean getIncompatibleVSAN() {
         return incompatibleVSAN;
      }

      public void setIncompatibleVSAN(Boolean incompatibleVSAN) {
         this.incompatibleVSAN = incompatibleVSAN;
      }

      public Boolean getIncompatiblevGPUType() {
         return incompatiblevGPUType;
      }

      public void setIncompatiblevGPUType(Boolean incompatiblevGPUType) {
         this.incompatiblevGPUType = incompatiblevGPUType;
      }

      public Boolean getNoHostsInCluster() {
         return noHostsInCluster;
      }

      public void setNoHostsInCluster(Boolean noHostsInCluster) {
         this.noHostsInCluster = noHostsInCluster;
      }

      public Boolean getUnsupportedESXVersion() {
         return unsupportedESXVersion;
      }

      public void setUnsupportedESXVersion(Boolean unsupportedESXVersion) {
         this.unsupportedESXVersion = unsupportedESXVersion;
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

      public Boolean getCluster() {
         return cluster;
      }

      public void setCluster(Boolean cluster) {
         this.cluster = cluster;
      }

      public DatacenterId getDatacenter() {
         return datacenter;
      }

      public void setDatacenter(DatacenterId datacenter) {
         this.datacenter = datacenter;
      }

      public HostOrClusterId getId() {
         return id;
      }

      public void setId(HostOrClusterId id) {
         this.id = id;
      }

      public HostOrClusterIncompatibleReasons getIncompatibleReasons() {
         return incompatibleReasons;
      }

      public void setIncompatibleReasons(HostOrClusterIncompatibleReasons incompatibleReasons) {
         this.incompatibleReasons = incompatibleReasons;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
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

      public String[] getVGPUTypes() {
         return vGPUTypes;
      }

      public void setVGPUTypes(String[] vGPUTypes) {
         this.vGPUTypes = vGPUTypes;
      }

      public VirtualCenterId getVirtualCenter() {
         return virtualCenter;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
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

      public void setChildren(HostOrClusterTreeNode[] children) {
         this.children = children;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getPath() {
         return path;
      }

      public void setPath(String path) {
         this.path = path;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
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

      public void setContainer(Boolean container) {
         this.container = container;
      }

      public HostOrClusterInfo getInfo() {
         return info;
      }

      public void setInfo(HostOrClusterInfo info) {
         this.info = info;
      }

      public HostOrClusterTreeContainer getTreeContainer() {
         return treeContainer;
      }

      public void setTreeContainer(HostOrClusterTreeContainer treeContainer) {
         this.treeContainer = treeContainer;
      }
   }
}
