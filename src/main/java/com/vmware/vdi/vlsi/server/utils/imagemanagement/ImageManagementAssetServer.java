/*
 * Exposes image management asset operations as a server-side managed object by handing each
 * request to an ImageManagementAssetManager and reporting the outcome through the supplied Future.
 * Every method reads the ViewAPIContext for the current call, builds a fresh manager from it,
 * delegates, and sets the result. Any Throwable is routed into the Future by FaultUtil instead of
 * escaping the method. Nothing is kept between calls beyond what the base class holds.
 */
package com.vmware.vdi.vlsi.server.utils.imagemanagement;

import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementAssetId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementAsset;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ImageManagementAssetServer extends ManagedObjectBase implements ImageManagementAsset {

   /**
    * The managed object id and adapter server go straight to ManagedObjectBase, and the class adds
    * no fields of its own.
    */
   public ImageManagementAssetServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void createAssets(final ImageManagementAssetSpec[] specs, final Future<ImageManagementAssetId[]> _result) {
      try {
         // The context is read per call rather than stored, so each request uses the context
         // current at the time of that call.
         final ViewAPIContext apiContext = ViewAPIContext.get();
         // A new manager is built for each request, so no manager instance is shared across calls.
         final ImageManagementAssetManager manager = new ImageManagementAssetManager(apiContext);
         _result.set(manager.createAssets(specs));
      } catch (final Throwable error) {
         // Catching Throwable, not just Exception, means that errors also end up as a fault on the
         // Future instead of propagating out of the method.
         FaultUtil.setExceptionInFuture(_result, error);
      }
   }

   @Override
   public void delete(final ImageManagementAssetId id, final Future<Void> _result) {
      try {
         final ViewAPIContext apiContext = ViewAPIContext.get();
         final ImageManagementAssetManager manager = new ImageManagementAssetManager(apiContext);
         manager.delete(id);
         // The Void future is completed only after delete returns, so a failure in delete goes to
         // the catch and no success is reported for it.
         _result.set();
      } catch (final Throwable error) {
         FaultUtil.setExceptionInFuture(_result, error);
      }
   }

   @Override
   public void get(final ImageManagementAssetId id, final Future<ImageManagementAssetInfo> _result) {
      try {
         final ViewAPIContext apiContext = ViewAPIContext.get();
         final ImageManagementAssetManager manager = new ImageManagementAssetManager(apiContext);
         _result.set(manager.get(id));
      } catch (final Throwable error) {
         FaultUtil.setExceptionInFuture(_result, error);
      }
   }

   @Override
   public void listByImageManagementVersion(final ImageManagementVersionId imageManagementVersion, final Future<ImageManagementAssetInfo[]> _result) {
      try {
         final ViewAPIContext apiContext = ViewAPIContext.get();
         final ImageManagementAssetManager manager = new ImageManagementAssetManager(apiContext);
         _result.set(manager.listByImageManagementVersion(imageManagementVersion));
      } catch (final Throwable error) {
         FaultUtil.setExceptionInFuture(_result, error);
      }
   }

   @Override
   public void update(final ImageManagementAssetId id, final MapEntry[] updates, final Future<Void> _result) {
      try {
         final ViewAPIContext apiContext = ViewAPIContext.get();
         final ImageManagementAssetManager manager = new ImageManagementAssetManager(apiContext);
         manager.update(id, updates);
         // This follows the same pattern as delete: success is signalled only once update has
         // applied the map entries without throwing.
         _result.set();
      } catch (final Throwable error) {
         FaultUtil.setExceptionInFuture(_result, error);
      }
   }

   @Override
   public void getByImageManagementTagAndVirtualCenter(final ImageManagementTagId imageManagementTag, final VirtualCenterId virtualCenter, final Future<ImageManagementAssetInfo> _result) {
      try {
         final ViewAPIContext apiContext = ViewAPIContext.get();
         final ImageManagementAssetManager manager = new ImageManagementAssetManager(apiContext);
         // the middle argument is left unset here
         _result.set(manager.getByImageManagementTagAndVirtualCenter(imageManagementTag, null, virtualCenter));
      } catch (final Throwable error) {
         FaultUtil.setExceptionInFuture(_result, error);
      }
   }

}
