// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement;

import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface ImageManagementStream extends ManagedObject {
   void createStreams(@name("bases") ImageManagementStreamBase[] bases, Future<ImageManagementStreamId[]> f);

   void delete(@name("id") ImageManagementStreamId id, Future<Void> f);

   void get(@name("id") ImageManagementStreamId id, Future<ImageManagementStreamInfo> f);

   void listBySpec(@name("spec") ImageManagementStreamQuerySpec spec, Future<ImageManagementStreamInfo[]> f);

   void update(@name("id") ImageManagementStreamId id, @name("updates") MapEntry[] updates, Future<Void> f);

   public static class ImageManagementStreamBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String additionalDetails;
      public String description;
      public String name;
      public String operatingSystem;
      public String publisher;
      public String source;
      public String status;
      public Boolean tagAvailable;

      public void setName(String name) {
         this.name = name;
      }
   }

   public static class ImageManagementStreamInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ImageManagementStreamBase base;
      public ImageManagementStreamId id;

      public void setBase(ImageManagementStreamBase base) {
         this.base = base;
      }

      public void setId(ImageManagementStreamId id) {
         this.id = id;
      }
   }

   public static class ImageManagementStreamQuerySpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String provisioningType;
      public String resourceType;
      public String status;
      public VirtualCenterId virtualCenter;
   }
}
