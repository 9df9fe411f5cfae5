/*
 * Binds ServerUtil to the base and info types of ImageManagementVersion through one nested
 * subclass each. Each no-argument constructor passes the matching class literal to the superclass,
 * and no other fields or methods are added.
 */
package com.vmware.vdi.vlsi.server.vdi.utils.imagemanagement;

import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementVersion;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the ImageManagementVersion data objects onto the directory through their entity definitions.
 */
public class ImageManagementVersionUtil {
   public static class ImageManagementVersionBaseUtil extends ServerUtil<ImageManagementVersion.ImageManagementVersionBase> {
      public ImageManagementVersionBaseUtil() {
         super(ImageManagementVersion.ImageManagementVersionBase.class);
      }
   }

   public static class ImageManagementVersionInfoUtil extends ServerUtil<ImageManagementVersion.ImageManagementVersionInfo> {
      public ImageManagementVersionInfoUtil() {
         super(ImageManagementVersion.ImageManagementVersionInfo.class);
      }
   }
}
