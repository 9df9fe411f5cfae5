// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.DatastoreId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualDiskId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface VirtualDisk extends ManagedObject {
   void list(VirtualCenterId vcId, DatastoreId datastoreId, Future<VirtualDiskInfo[]> f);

   void listAllDisks(VirtualDiskListSpec spec, Future<VirtualDiskInfo[]> f);

   public static class VirtualDiskData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean attached;
      public Boolean compatible;
      public DatastoreId datastore;
      public String incompatibleReason;
      public String name;
      public String path;

      public Boolean getAttached() {
         return attached;
      }

      public void setAttached(Boolean attached) {
         this.attached = attached;
      }

      public Boolean getCompatible() {
         return compatible;
      }

      public void setCompatible(Boolean compatible) {
         this.compatible = compatible;
      }

      public DatastoreId getDatastore() {
         return datastore;
      }

      public void setDatastore(DatastoreId datastore) {
         this.datastore = datastore;
      }

      public String getIncompatibleReason() {
         return incompatibleReason;
      }

      public void setIncompatibleReason(String incompatibleReason) {
         this.incompatibleReason = incompatibleReason;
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
   }

   public static class VirtualDiskInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public VirtualDiskData data;
      public VirtualDiskId id;

      public VirtualDiskData getData() {
         return data;
      }

      public void setData(VirtualDiskData data) {
         this.data = data;
      }

      public VirtualDiskId getId() {
         return id;
      }

      public void setId(VirtualDiskId id) {
         this.id = id;
      }
   }

   public static class VirtualDiskListSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DatastoreId datastore;
      public VirtualCenterId virtualCenter;

      public DatastoreId getDatastore() {
         return datastore;
      }

      public void setDatastore(DatastoreId datastore) {
         this.datastore = datastore;
      }

      public VirtualCenterId getVirtualCenter() {
         return virtualCenter;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }
   }
}
