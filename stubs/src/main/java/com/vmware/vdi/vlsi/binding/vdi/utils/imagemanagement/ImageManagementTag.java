// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement;

import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface ImageManagementTag extends ManagedObject {
   void createTags(@name("bases") ImageManagementTagBase[] bases, Future<ImageManagementTagId[]> f);

   void delete(@name("id") ImageManagementTagId id, Future<Void> f);

   void get(@name("id") ImageManagementTagId id, Future<ImageManagementTagInfo> f);

   void listBySpec(@name("spec") ImageManagementTagQuerySpec spec, Future<ImageManagementTagInfo[]> f);

   void update(@name("id") ImageManagementTagId id, @name("updates") MapEntry[] updates, Future<Void> f);

   public static class ImageManagementTagBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String additionalDetails;
      public ImageManagementStreamId imageManagementStream;
      public ImageManagementVersionId imageManagementVersion;
      public String name;

      public ImageManagementStreamId getImageManagementStream() {
         return imageManagementStream;
      }

      public ImageManagementVersionId getImageManagementVersion() {
         return imageManagementVersion;
      }
   }

   public static class ImageManagementTagInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ImageManagementTagBase base;
      public ImageManagementTagId id;

      public ImageManagementTagBase getBase() {
         return base;
      }

      public void setBase(ImageManagementTagBase base) {
         this.base = base;
      }

      public ImageManagementTagId getId() {
         return id;
      }

      public void setId(ImageManagementTagId id) {
         this.id = id;
      }
   }

   public static class ImageManagementTagQuerySpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean fetchAvailableAssetsOnly;
      public ImageManagementStreamId imageManagementStream;
      public String provisioningType;
      public String resourceType;
      public VirtualCenterId virtualCenter;

      public ImageManagementTagQuerySpec() {
      }

      public ImageManagementTagQuerySpec(Boolean fetchAvailableAssetsOnly, String provisioningType, String resourceType, ImageManagementStreamId imageManagementStream, VirtualCenterId virtualCenter) {
         this.fetchAvailableAssetsOnly = fetchAvailableAssetsOnly;
         this.provisioningType = provisioningType;
         this.resourceType = resourceType;
         this.imageManagementStream = imageManagementStream;
         this.virtualCenter = virtualCenter;
      }
   }
}
