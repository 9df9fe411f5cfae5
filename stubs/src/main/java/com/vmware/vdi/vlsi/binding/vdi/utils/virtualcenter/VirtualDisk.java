// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.DatastoreId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualDiskId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface VirtualDisk extends ManagedObject {
   void list(@name("vcId") VirtualCenterId vcId, @name("datastoreId") DatastoreId datastoreId, Future<VirtualDiskInfo[]> f);

   void listAllDisks(@name("spec") VirtualDiskListSpec spec, Future<VirtualDiskInfo[]> f);

   public static class VirtualDiskData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean attached;
      public Boolean compatible;
      public DatastoreId datastore;
      public String incompatibleReason;
      public String name;
      public String path;

      public void setCompatible(Boolean compatible) {
         this.compatible = compatible;
      }
   }

   public static class VirtualDiskInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public VirtualDiskData data;
      public VirtualDiskId id;
   }

   public static class VirtualDiskListSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DatastoreId datastore;
      public VirtualCenterId virtualCenter;
   }
}
