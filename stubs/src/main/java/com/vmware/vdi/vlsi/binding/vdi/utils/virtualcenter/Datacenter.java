// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface Datacenter extends ManagedObject {
   void list(@name("vcId") VirtualCenterId vcId, Future<DatacenterInfo[]> f);

   public static class DatacenterBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String name;
      public String path;
   }

   public static class DatacenterInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DatacenterBase base;
      public DatacenterId id;
      public String refId;

      public void setId(DatacenterId id) {
         this.id = id;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }
}
