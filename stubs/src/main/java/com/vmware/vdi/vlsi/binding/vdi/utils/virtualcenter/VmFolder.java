// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VmFolderId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface VmFolder extends ManagedObject {
   void getVmFolderTree(DatacenterId datacenterId, Future<VmFolderInfo> f);

   public static class VmFolderData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DatacenterId datacenter;
      public VmFolderIncompatibleReasons incompatibleReasons;
      public String name;
      public String path;
      public String type;
      public VirtualCenterId virtualCenter;

      public DatacenterId getDatacenter() {
         return datacenter;
      }

      public void setDatacenter(DatacenterId datacenter) {
         this.datacenter = datacenter;
      }

      public VmFolderIncompatibleReasons getIncompatibleReasons() {
         return incompatibleReasons;
      }

      public void setIncompatibleReasons(VmFolderIncompatibleReasons incompatibleReasons) {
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

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }

      public VirtualCenterId getVirtualCenter() {
         return virtualCenter;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }
   }

   public static class VmFolderIncompatibleReasons extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean inUse;
      public Boolean viewComposerReplicaFolder;

      public Boolean getInUse() {
         return inUse;
      }

      public void setInUse(Boolean inUse) {
         this.inUse = inUse;
      }

      public Boolean getViewComposerReplicaFolder() {
         return viewComposerReplicaFolder;
      }

      public void setViewComposerReplicaFolder(Boolean viewComposerReplicaFolder) {
         this.viewComposerReplicaFolder = viewComposerReplicaFolder;
      }
   }

   public static class VmFolderInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public VmFolderInfo[] children;
      public VmFolderData folderData;
      public VmFolderId id;
      public String refId;

      public VmFolderInfo[] getChildren() {
         return children;
      }

      public void setChildren(VmFolderInfo[] children) {
         this.children = children;
      }

      public VmFolderData getFolderData() {
         return folderData;
      }

      public void setFolderData(VmFolderData folderData) {
         this.folderData = folderData;
      }

      public VmFolderId getId() {
         return id;
      }

      public void setId(VmFolderId id) {
         this.id = id;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }
}
