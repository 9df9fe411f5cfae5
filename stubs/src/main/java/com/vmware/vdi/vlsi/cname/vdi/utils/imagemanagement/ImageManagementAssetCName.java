// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.utils.imagemanagement;

import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementAsset;
import com.vmware.vdi.vlsi.cname.CName;

public class ImageManagementAssetCName {
   public static class ImageManagementAssetBaseCName extends CName<ImageManagementAsset.ImageManagementAssetBase> {
      public final CName<String> additionalDetails;
      public final CName<String> cloneType;
      public final CName<ImageManagementStreamId> imageManagementStream;
      public final CName<String> imageManagementVersion;
      public final CName<String> imageType;
      public final CName<String> status;
      public final CName<VirtualCenterId> virtualCenter;
      public final CName<String> vmMoid;
      public final CName<String> vmSnapshotMoid;
      public final CName<String> vmTemplateMoid;

      public ImageManagementAssetBaseCName() {
         this("");
      }

      public ImageManagementAssetBaseCName(String prefix) {
         super(prefix);
         this.additionalDetails = new CName<>(child("additionalDetails"));
         this.cloneType = new CName<>(child("cloneType"));
         this.imageManagementStream = new CName<>(child("imageManagementStream"));
         this.imageManagementVersion = new CName<>(child("imageManagementVersion"));
         this.imageType = new CName<>(child("imageType"));
         this.status = new CName<>(child("status"));
         this.virtualCenter = new CName<>(child("virtualCenter"));
         this.vmMoid = new CName<>(child("vmMoid"));
         this.vmSnapshotMoid = new CName<>(child("vmSnapshotMoid"));
         this.vmTemplateMoid = new CName<>(child("vmTemplateMoid"));
      }
   }

   public static class ImageManagementAssetInfoCName extends CName<ImageManagementAsset.ImageManagementAssetInfo> {
      public final ImageManagementAssetBaseCName base;

      public ImageManagementAssetInfoCName() {
         this("");
      }

      public ImageManagementAssetInfoCName(String prefix) {
         super(prefix);
         this.base = new ImageManagementAssetBaseCName(child("base"));
      }
   }

   public static class ImageManagementAssetSpecCName extends CName<ImageManagementAsset.ImageManagementAssetSpec> {
      public final CName<String> vmMoid;
      public final CName<String> vmSnapshotMoid;
      public final CName<String> vmTemplateMoid;

      public ImageManagementAssetSpecCName() {
         this("");
      }

      public ImageManagementAssetSpecCName(String prefix) {
         super(prefix);
         this.vmMoid = new CName<>(child("vmMoid"));
         this.vmSnapshotMoid = new CName<>(child("vmSnapshotMoid"));
         this.vmTemplateMoid = new CName<>(child("vmTemplateMoid"));
      }
   }
}
