/*
 * Serves the image-management asset managed object by forwarding each call to a new
 * ImageManagementAssetManager built from the current thread's ViewAPIContext. Every operation
 * completes its Future either with the manager's result or, through FaultUtil, with whatever it
 * threw. The methods therefore return normally to the adapter and report failure only through the
 * future. The class holds no state beyond what its base class keeps.
 */
package com.solbevo.vdi.vlsi.server.utils.imagemanagement;

import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementAssetId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementAsset;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ImageManagementAssetServer extends ManagedObjectBase implements ImageManagementAsset {
   /**
    * The managed-object id and adapter go to the base class; this class adds no fields.
    */
   public ImageManagementAssetServer(String moId, AdapterServer adapterServer) {
      super(moId, adapterServer);
   }

   @Override
   public void createAssets(ImageManagementAssetSpec[] specs, Future<ImageManagementAssetId[]> future) {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         ImageManagementAssetManager mgr = new ImageManagementAssetManager(apiCtx);

         // The manager's returned id array becomes the future's value.
         future.set(mgr.createAssets(specs));
      } catch (Throwable t) {
         // Catching Throwable routes every failure, including errors, into the future instead of
         // out of this method.
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void delete(ImageManagementAssetId id, Future<Void> future) {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         ImageManagementAssetManager mgr = new ImageManagementAssetManager(apiCtx);

         mgr.delete(id);
         // The Void future is completed with no value once the manager returns without throwing.
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void get(ImageManagementAssetId id, Future<ImageManagementAssetInfo> future) {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         ImageManagementAssetManager mgr = new ImageManagementAssetManager(apiCtx);

         // Set to whatever the manager returns for the id.
         future.set(mgr.get(id));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void listByImageManagementVersion(ImageManagementVersionId imageManagementVersion,
      Future<ImageManagementAssetInfo[]> future) {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         ImageManagementAssetManager mgr = new ImageManagementAssetManager(apiCtx);

         // The manager's array of infos for the version becomes the result.
         future.set(mgr.listByImageManagementVersion(imageManagementVersion));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void update(ImageManagementAssetId id, MapEntry[] updates, Future<Void> future) {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         ImageManagementAssetManager mgr = new ImageManagementAssetManager(apiCtx);

         mgr.update(id, updates);
         // The future is completed only after the manager has applied the updates without
         // throwing.
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void getByImageManagementTagAndVirtualCenter(
      ImageManagementTagId imageManagementTag,
      VirtualCenterId virtualCenter,
      Future<ImageManagementAssetInfo> future) {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         ImageManagementAssetManager mgr = new ImageManagementAssetManager(apiCtx);

         // The manager's middle argument is passed as null here, so only the tag and the vCenter
         // come from the caller.
         future.set(mgr.getByImageManagementTagAndVirtualCenter(imageManagementTag, null, virtualCenter));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }
}
