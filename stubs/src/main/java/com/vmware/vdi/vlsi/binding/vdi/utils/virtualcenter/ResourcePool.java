// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ResourcePoolId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface ResourcePool extends ManagedObject {
   void getResourcePoolTree(@name("clusterId") HostOrClusterId clusterId, Future<ResourcePoolInfo> fut);

   public static class ResourcePoolData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean isCluster;
      public String name;
      public String path;
      public String type;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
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

   public static class ResourcePoolInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ResourcePoolInfo[] children;
      public ResourcePoolId id;
      public String refId;
      public ResourcePoolData resourcePoolData;

      public ResourcePoolInfo[] getChildren() {
         return children;
      }

      public void setChildren(ResourcePoolInfo[] children) {
         this.children = children;
      }

      public void setId(ResourcePoolId id) {
         this.id = id;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public ResourcePoolData getResourcePoolData() {
         return resourcePoolData;
      }

      public void setResourcePoolData(ResourcePoolData resourcePoolData) {
         this.resourcePoolData = resourcePoolData;
      }
   }
}
