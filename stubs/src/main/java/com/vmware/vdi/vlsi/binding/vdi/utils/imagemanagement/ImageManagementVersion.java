// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement;

import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ImageManagementVersion extends ManagedObject {
   void createVersions(ImageManagementVersionBase[] imageManagementVersion, Future<ImageManagementVersionId[]> responseFuture);

   void delete(ImageManagementVersionId imageManagementVersionId, Future<Void> responseFuture);

   void get(ImageManagementVersionId imageManagementVersionId, Future<ImageManagementVersionInfo> responseFuture);

   void listByImageManagementStream(ImageManagementStreamId imageManagementStreamId, Future<ImageManagementVersionInfo[]> responseFuture);

   void update(ImageManagementVersionId imageManagementVersionId, MapEntry[] updateSpec, Future<Void> responseFuture);

   public static class ImageManagementVersionBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String additionalDetails;
      public String description;
      public ImageManagementStreamId imageManagementStream;
      public String name;
      public String status;

      public String getAdditionalDetails() {
         return additionalDetails;
      }

      public void setAdditionalDetails(String additionalDetails) {
         this.additionalDetails = additionalDetails;
      }

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public ImageManagementStreamId getImageManagementStream() {
         return imageManagementStream;
      }

      public void setImageManagementStream(ImageManagementStreamId imageManagementStream) {
         this.imageManagementStream = imageManagementStream;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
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

      public ImageManagementVersionId getId() {
         return id;
      }

      public void setId(ImageManagementVersionId id) {
         this.id = id;
      }
   }
}
