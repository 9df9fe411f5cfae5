// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface StorageAcceleratorHost extends ManagedObject {
   void listByServerDefinition(@name("serverDef") Certificate.ServerDefinition serverDef, Future<StorageAcceleratorHostInfo[]> f);

   void listByVirtualCenter(@name("entityId") VirtualCenterId entityId, Future<StorageAcceleratorHostInfo[]> f);

   public static class StorageAcceleratorHostInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String hostVersion;
      public String name;
      public String path;

      public void setHostVersion(String hostVersion) {
         this.hostVersion = hostVersion;
      }

      public void setName(String name) {
         this.name = name;
      }

      public void setPath(String path) {
         this.path = path;
      }
   }
}
