/*
 * Exposes four image management sub-objects (stream, version, tag and asset) through one managed
 * object. The constructor resolves each sub-object to its managed object reference once. Each
 * getter then completes the caller's future with the matching stored reference. The references are
 * fixed for the object's lifetime, so the getters can be called in any order and any number of
 * times.
 */
package com.solbevo.vdi.vlsi.server.utils.imagemanagement;

import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagement;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementAsset;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementVersion;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ImageManagementImpl extends ManagedObjectBase
      implements ImageManagement {

   private final ManagedObjectReference imageManagementStream;
   private final ManagedObjectReference imageManagementVersion;
   private final ManagedObjectReference imageManagementTag;
   private final ManagedObjectReference imageManagementAsset;

   public ImageManagementImpl(String moId, AdapterServer server,
         ImageManagementStream imageManagementStream,
         ImageManagementVersion imageManagementVersion,
         ImageManagementTag imageManagementTag,
         ImageManagementAsset imageManagementAsset) {
      super(moId, server);
      // Only the references are kept, not the objects. Each argument must be non-null, since
      // calling _getRef on null throws a NullPointerException and construction fails.
      this.imageManagementStream = imageManagementStream._getRef();
      this.imageManagementVersion = imageManagementVersion._getRef();
      this.imageManagementTag = imageManagementTag._getRef();
      this.imageManagementAsset = imageManagementAsset._getRef();
      
   }

   @Override
   public void getImageManagementStream(Future<ManagedObjectReference> future) {
      // The future is completed at once with the reference captured at construction; no lookup
      // happens per call.
      future.set(imageManagementStream);
   }

   @Override
   public void getImageManagementVersion(Future<ManagedObjectReference> future) {
      future.set(imageManagementVersion);
   }
   
   @Override
   public void getImageManagementTag(Future<ManagedObjectReference> future) {
      future.set(imageManagementTag);
   }

   @Override
   public void getImageManagementAsset(Future<ManagedObjectReference> future) {
      future.set(imageManagementAsset);
   }

}
