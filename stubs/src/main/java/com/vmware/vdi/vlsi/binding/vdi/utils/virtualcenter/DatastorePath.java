// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.DatastoreId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatastorePathId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface DatastorePath extends ManagedObject {
   void list(@name("vcId") VirtualCenterId vcId, @name("datastoreId") DatastoreId datastoreId, Future<DatastorePathInfo[]> f);

   public static class DatastorePathInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DatastorePathId id;
      public String path;
      public String refId;

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }
}
