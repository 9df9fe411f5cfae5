/*
 * Binds ServerUtil to the info and spec types of ImageManagementAsset, one nested subclass each.
 * The no-argument constructors hand their class literal to the superclass and add no other state
 * or behavior.
 */
package com.vmware.vdi.vlsi.server.vdi.utils.imagemanagement;

import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementAsset;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the ImageManagementAsset data objects onto the directory through their entity definitions.
 */
public class ImageManagementAssetUtil {
   public static class ImageManagementAssetInfoUtil extends ServerUtil<ImageManagementAsset.ImageManagementAssetInfo> {
      public ImageManagementAssetInfoUtil() {
         super(ImageManagementAsset.ImageManagementAssetInfo.class);
      }
   }

   public static class ImageManagementAssetSpecUtil extends ServerUtil<ImageManagementAsset.ImageManagementAssetSpec> {
      public ImageManagementAssetSpecUtil() {
         super(ImageManagementAsset.ImageManagementAssetSpec.class);
      }
   }
}
