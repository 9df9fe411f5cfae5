// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement;

import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface ImageManagementVersion extends ManagedObject {
   void createVersions(@name("imageManagementVersion") ImageManagementVersionBase[] imageManagementVersion, Future<ImageManagementVersionId[]> responseFuture);

   void delete(@name("imageManagementVersionId") ImageManagementVersionId imageManagementVersionId, Future<Void> responseFuture);

   void get(@name("imageManagementVersionId") ImageManagementVersionId imageManagementVersionId, Future<ImageManagementVersionInfo> responseFuture);

   void listByImageManagementStream(@name("imageManagementStreamId") ImageManagementStreamId imageManagementStreamId, Future<ImageManagementVersionInfo[]> responseFuture);

   void update(@name("imageManagementVersionId") ImageManagementVersionId imageManagementVersionId, @name("updateSpec") MapEntry[] updateSpec, Future<Void> responseFuture);

   public static class ImageManagementVersionBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String additionalDetails;
      public String description;
      public ImageManagementStreamId imageManagementStream;
      public String name;
      public String status;

      public ImageManagementStreamId getImageManagementStream() {
         return imageManagementStream;
      }

      public String getName() {
         return name;
      }
   }

   public static class ImageManagementVersionInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ImageManagementVersionBase base;
      public ImageManagementVersionId id;

      public ImageManagementVersionBase getBase() {
         return base;
      }

      public void setBase(ImageManagementVersionBase base) {
         this.base = base;
      }

      public void setId(ImageManagementVersionId id) {
         this.id = id;
      }
   }
}
