// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VmFolderId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface VmFolder extends ManagedObject {
   void getVmFolderTree(@name("datacenterId") DatacenterId datacenterId, Future<VmFolderInfo> f);

   public static class VmFolderData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DatacenterId datacenter;
      public VmFolderIncompatibleReasons incompatibleReasons;
      public String name;
      public String path;
      public String type;
      public VirtualCenterId virtualCenter;

      public void setDatacenter(DatacenterId datacenter) {
         this.datacenter = datacenter;
      }

      public void setIncompatibleReasons(VmFolderIncompatibleReasons incompatibleReasons) {
         this.incompatibleReasons = incompatibleReasons;
      }

      public void setName(String name) {
         this.name = name;
      }

      public void setPath(String path) {
         this.path = path;
      }

      public void setType(String type) {
         this.type = type;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }
   }

   public static class VmFolderIncompatibleReasons extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean inUse;
      public Boolean viewComposerReplicaFolder;
   }

   public static class VmFolderInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public VmFolderInfo[] children;
      public VmFolderData folderData;
      public VmFolderId id;
      public String refId;

      public void setChildren(VmFolderInfo[] children) {
         this.children = children;
      }

      public void setFolderData(VmFolderData folderData) {
         this.folderData = folderData;
      }

      public void setId(VmFolderId id) {
         this.id = id;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }
}
