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
import com.vmware.vim.vmomi.core.Future;

public interface ImageManagementAsset extends ManagedObject {
   void createAssets(ImageManagementAssetSpec[] specs, Future<ImageManagementAssetId[]> _result);

   void delete(ImageManagementAssetId id, Future<Void> _result);

   void get(ImageManagementAssetId id, Future<ImageManagementAssetInfo> _result);

   void getByImageManagementTagAndVirtualCenter(ImageManagementTagId imageManagementTag, VirtualCenterId virtualCenter, Future<ImageManagementAssetInfo> _result);

   void listByImageManagementVersion(ImageManagementVersionId imageManagementVersion, Future<ImageManagementAssetInfo[]> _result);

   void update(ImageManagementAssetId id, MapEntry[] updates, Future<Void> _result);

   public static class ImageManagementAssetBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String additionalDetails;
      public String cloneType;
      public DatacenterId datacenter;
      public ImageManagementStreamId imageManagementStream;
      public String imageManagementVersion;
      public String imageType;
      public String status;
      public VirtualCenterId virtualCenter;
      public BaseImageVmId vmId;
      public String vmMoid;
      public BaseImageSnapshotId vmSnapshotId;
      public String vmSnapshotMoid;
      public VmTemplateId vmTemplateId;
      public String vmTemplateMoid;

      public String getAdditionalDetails() {
         return additionalDetails;
      }

      public void setAdditionalDetails(String additionalDetails) {
         this.additionalDetails = additionalDetails;
      }

      public String getCloneType() {
         return cloneType;
      }

      public void setCloneType(String cloneType) {
         this.cloneType = cloneType;
      }

      public DatacenterId getDatacenter() {
         return datacenter;
      }

      public void setDatacenter(DatacenterId datacenter) {
         this.datacenter = datacenter;
      }

      public ImageManagementStreamId getImageManagementStream() {
         return imageManagementStream;
      }

      public void setImageManagementStream(ImageManagementStreamId imageManagementStream) {
         this.imageManagementStream = imageManagementStream;
      }

      public String getImageManagementVersion() {
         return imageManagementVersion;
      }

      public void setImageManagementVersion(String imageManagementVersion) {
         this.imageManagementVersion = imageManagementVersion;
      }

      public String getImageType() {
         return imageType;
      }

      public void setImageType(String imageType) {
         this.imageType = imageType;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }

      public VirtualCenterId getVirtualCenter() {
         return virtualCenter;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }

      public BaseImageVmId getVmId() {
         return vmId;
      }

      public void setVmId(BaseImageVmId vmId) {
         this.vmId = vmId;
      }

      public String getVmMoid() {
         return vmMoid;
      }

      public void setVmMoid(String vmMoid) {
         this.vmMoid = vmMoid;
      }

      public BaseImageSnapshotId getVmSnapshotId() {
         return vmSnapshotId;
      }

      public void setVmSnapshotId(BaseImageSnapshotId vmSnapshotId) {
         this.vmSnapshotId = vmSnapshotId;
      }

      public String getVmSnapshotMoid() {
         return vmSnapshotMoid;
      }

      public void setVmSnapshotMoid(String vmSnapshotMoid) {
         this.vmSnapshotMoid = vmSnapshotMoid;
      }

      public VmTemplateId getVmTemplateId() {
         return vmTemplateId;
      }

      public void setVmTemplateId(VmTemplateId vmTemplateId) {
         this.vmTemplateId = vmTemplateId;
      }

      public String getVmTemplateMoid() {
         return vmTemplateMoid;
      }

      public void setVmTemplateMoid(String vmTemplateMoid) {
         this.vmTemplateMoid = vmTemplateMoid;
      }
   }

   public static class ImageManagementAssetInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ImageManagementAssetBase base;
      public ImageManagementAssetId id;

      public ImageManagementAssetBase getBase() {
         return base;
      }

      public void setBase(ImageManagementAssetBase base) {
         this.base = base;
      }

      public ImageManagementAssetId getId() {
         return id;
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
      public String imageManagementVersion;
      public String imageType;
      public String status;
      public VirtualCenterId virtualCenter;
      public String vmMoid;
      public String vmSnapshotMoid;
      public String vmTemplateMoid;

      public String getAdditionalDetails() {
         return additionalDetails;
      }

      public void setAdditionalDetails(String additionalDetails) {
         this.additionalDetails = additionalDetails;
      }

      public String getCloneType() {
         return cloneType;
      }

      public void setCloneType(String cloneType) {
         this.cloneType = cloneType;
      }

      public ImageManagementStreamId getImageManagementStream() {
         return imageManagementStream;
      }

      public void setImageManagementStream(ImageManagementStreamId imageManagementStream) {
         this.imageManagementStream = imageManagementStream;
      }

      public String getImageManagementVersion() {
         return imageManagementVersion;
      }

      public void setImageManagementVersion(String imageManagementVersion) {
         this.imageManagementVersion = imageManagementVersion;
      }

      public String getImageType() {
         return imageType;
      }

      public void setImageType(String imageType) {
         this.imageType = imageType;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }

      public VirtualCenterId getVirtualCenter() {
         return virtualCenter;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }

      public String getVmMoid() {
         return vmMoid;
      }

      public void setVmMoid(String vmMoid) {
         this.vmMoid = vmMoid;
      }

      public String getVmSnapshotMoid() {
         return vmSnapshotMoid;
      }

      public void setVmSnapshotMoid(String vmSnapshotMoid) {
         this.vmSnapshotMoid = vmSnapshotMoid;
      }

      public String getVmTemplateMoid() {
         return vmTemplateMoid;
      }

      public void setVmTemplateMoid(String vmTemplateMoid) {
         this.vmTemplateMoid = vmTemplateMoid;
      }
   }
}
