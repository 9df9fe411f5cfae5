/*
 * Binds ServerUtil to three ImageManagementStream binding types, one nested subclass each: the
 * base, the info and the query spec. Every no-argument constructor passes its class literal to the
 * superclass, which keeps the runtime class in step with the generic type argument. The subclasses
 * define nothing else.
 */
package com.vmware.vdi.vlsi.server.vdi.utils.imagemanagement;

import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the ImageManagementStream data objects onto the directory through their entity definitions.
 */
public class ImageManagementStreamUtil {
   public static class ImageManagementStreamBaseUtil extends ServerUtil<ImageManagementStream.ImageManagementStreamBase> {
      public ImageManagementStreamBaseUtil() {
         super(ImageManagementStream.ImageManagementStreamBase.class);
      }
   }

   public static class ImageManagementStreamInfoUtil extends ServerUtil<ImageManagementStream.ImageManagementStreamInfo> {
      public ImageManagementStreamInfoUtil() {
         super(ImageManagementStream.ImageManagementStreamInfo.class);
      }
   }

   public static class ImageManagementStreamQuerySpecUtil extends ServerUtil<ImageManagementStream.ImageManagementStreamQuerySpec> {
      public ImageManagementStreamQuerySpecUtil() {
         super(ImageManagementStream.ImageManagementStreamQuerySpec.class);
      }
   }
}
