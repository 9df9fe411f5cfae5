// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.entity.PodEndpointId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface PodEndpoint extends ManagedObject {
   void get(@name("podEndpointId") PodEndpointId podEndpointId, Future<PodEndpointInfo> f);

   void list(@name("podId") PodId podId, Future<PodEndpointInfo[]> f);

   public static class PodEndpointInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean enabled;
      public PodEndpointId id;
      public String name;
      public String refId;
      public String serverAddress;

      public PodEndpointId getId() {
         return id;
      }

      public void setId(PodEndpointId id) {
         this.id = id;
      }

      public String getName() {
         return name;
      }
   }
}
