/*
 * An image management asset id held as a flat internal id, with no hierarchy. It has three
 * constructors: one with no arguments, one taking a string, and one copying another
 * ImageManagementAssetId.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementAssetId;

public class ImageManagementAssetIdX extends LocalEntityIdX implements ImageManagementAssetId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "ImageManagementAsset";
   }

   public ImageManagementAssetIdX() {
   }

   public ImageManagementAssetIdX(String internalId) {
      super(internalId);
   }

   public ImageManagementAssetIdX(ImageManagementAssetId id) {
      super(id);
   }
}
