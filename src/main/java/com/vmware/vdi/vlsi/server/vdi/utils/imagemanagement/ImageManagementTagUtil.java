/*
 * Binds ServerUtil to the base and info types of ImageManagementTag, one nested subclass each.
 * Their no-argument constructors pass the matching class literal up and define nothing else.
 */
package com.vmware.vdi.vlsi.server.vdi.utils.imagemanagement;

import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the ImageManagementTag data objects onto the directory through their entity definitions.
 */
public class ImageManagementTagUtil {
   public static class ImageManagementTagBaseUtil extends ServerUtil<ImageManagementTag.ImageManagementTagBase> {
      public ImageManagementTagBaseUtil() {
         super(ImageManagementTag.ImageManagementTagBase.class);
      }
   }

   public static class ImageManagementTagInfoUtil extends ServerUtil<ImageManagementTag.ImageManagementTagInfo> {
      public ImageManagementTagInfoUtil() {
         super(ImageManagementTag.ImageManagementTagInfo.class);
      }
   }
}
