/*
 * Acts as an entry point that hands out managed object references to the stream, version, tag and
 * asset objects. The references are taken once in the constructor. Each getter then completes its
 * Future with the stored reference, without contacting the underlying objects again.
 */
package com.vmware.vdi.vlsi.server.utils.imagemanagement;

import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagement;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementAsset;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementVersion;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ImageManagementImpl extends ManagedObjectBase implements ImageManagement {

   /**
    * Only references are stored, which is all that the getters return.
    */
   private final ManagedObjectReference imageManagementStream;
   private final ManagedObjectReference imageManagementVersion;
   private final ManagedObjectReference imageManagementTag;
   private final ManagedObjectReference imageManagementAsset;

   public ImageManagementImpl(final String moId, final AdapterServer server, final ImageManagementStream imageManagementStream, final ImageManagementVersion imageManagementVersion,
         final ImageManagementTag imageManagementTag, final ImageManagementAsset imageManagementAsset) {
      super(moId, server);
      // Every argument is dereferenced here, so passing null for any of the four makes
      // construction fail with a NullPointerException.
      this.imageManagementStream = imageManagementStream._getRef();
      this.imageManagementVersion = imageManagementVersion._getRef();
      this.imageManagementTag = imageManagementTag._getRef();
      this.imageManagementAsset = imageManagementAsset._getRef();
   }

   @Override
   public void getImageManagementStream(final Future<ManagedObjectReference> _result) {
      // Completes immediately with the reference fixed at construction, so repeated calls give the
      // same value.
      _result.set(imageManagementStream);
   }

   @Override
   public void getImageManagementVersion(final Future<ManagedObjectReference> _result) {
      _result.set(imageManagementVersion);
   }

   @Override
   public void getImageManagementTag(final Future<ManagedObjectReference> _result) {
      _result.set(imageManagementTag);
   }

   @Override
   public void getImageManagementAsset(final Future<ManagedObjectReference> _result) {
      _result.set(imageManagementAsset);
   }

}
