// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement;

import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementAssetId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VmTemplateId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface ImageManagementAsset extends ManagedObject {
   void createAssets(@name("specs") ImageManagementAssetSpec[] specs, Future<ImageManagementAssetId[]> _result);

   void delete(@name("id") ImageManagementAssetId id, Future<Void> _result);

   void get(@name("id") ImageManagementAssetId id, Future<ImageManagementAssetInfo> _result);

   void getByImageManagementTagAndVirtualCenter(@name("imageManagementTag") ImageManagementTagId imageManagementTag, @name("virtualCenter") VirtualCenterId virtualCenter, Future<ImageManagementAssetInfo> _result);

   void listByImageManagementVersion(@name("imageManagementVersion") ImageManagementVersionId imageManagementVersion, Future<ImageManagementAssetInfo[]> _result);

   void update(@name("id") ImageManagementAssetId id, @name("updates") MapEntry[] updates, Future<Void> _result);

   public static class ImageManagementAssetBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String additionalDetails;
      public String cloneType;
      public DatacenterId datacenter;
      public ImageManagementStreamId imageManagementStream;
      public ImageManagementVersionId imageManagementVersion;
      public String imageType;
      public String status;
      public VirtualCenterId virtualCenter;
      public BaseImageVmId vmId;
      public String vmMoid;
      public BaseImageSnapshotId vmSnapshotId;
      public String vmSnapshotMoid;
      public VmTemplateId vmTemplateId;
      public String vmTemplateMoid;

      public void setDatacenter(DatacenterId datacenter) {
         this.datacenter = datacenter;
      }

      public BaseImageVmId getVmId() {
         return vmId;
      }

      public BaseImageSnapshotId getVmSnapshotId() {
         return vmSnapshotId;
      }

      public VmTemplateId getVmTemplateId() {
         return vmTemplateId;
      }
   }

   public static class ImageManagementAssetInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ImageManagementAssetBase base;
      public ImageManagementAssetId id;

      public ImageManagementAssetBase getBase() {
         return base;
      }

      public void setId(ImageManagementAssetId id) {
         this.id = id;
      }
   }

   public static class ImageManagementAssetSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String additionalDetails;
      public String cloneType;
      public ImageManagementStreamId imageManagementStream;
      public ImageManagementVersionId imageManagementVersion;
      public String imageType;
      public String status;
      public VirtualCenterId virtualCenter;
      public String vmMoid;
      public String vmSnapshotMoid;
      public String vmTemplateMoid;
   }
}
