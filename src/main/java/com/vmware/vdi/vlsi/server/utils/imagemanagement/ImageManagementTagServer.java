/*
 * Exposes image management tag operations as a managed object, passing each call to an
 * ImageManagementTagManager built for the caller's context and delivering the outcome through the
 * supplied Future rather than a return value. Every method has the same shape: fetch the
 * ViewAPIContext, create a fresh manager, call the matching manager method, then set the future.
 * Any Throwable, errors included, is routed into the future by FaultUtil, so no exception escapes
 * these methods.
 */
package com.vmware.vdi.vlsi.server.utils.imagemanagement;

import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ImageManagementTagServer extends ManagedObjectBase implements ImageManagementTag {

   /**
    * moId names this managed object within the AdapterServer; both are handed unchanged to
    * ManagedObjectBase.
    */
   public ImageManagementTagServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void createTags(ImageManagementTagBase[] bases, Future<ImageManagementTagId[]> f) {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         ImageManagementTagManager mgr = new ImageManagementTagManager(apiCtx);
         // The future receives whatever id array the manager returns for the given bases.
         f.set(mgr.createTags(bases));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void delete(ImageManagementTagId id, Future<Void> f) {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         ImageManagementTagManager mgr = new ImageManagementTagManager(apiCtx);
         mgr.delete(id);
         // f.set() with no value completes a Void future; it is reached only after mgr.delete
         // returned without throwing, so a failed delete never signals success.
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void get(ImageManagementTagId id, Future<ImageManagementTagInfo> f) {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         ImageManagementTagManager mgr = new ImageManagementTagManager(apiCtx);
         f.set(mgr.get(id));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void listBySpec(ImageManagementTagQuerySpec spec, Future<ImageManagementTagInfo[]> f) {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         ImageManagementTagManager mgr = new ImageManagementTagManager(apiCtx);
         f.set(mgr.listBySpec(spec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void update(ImageManagementTagId id, MapEntry[] updates, Future<Void> f) {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         ImageManagementTagManager mgr = new ImageManagementTagManager(apiCtx);
         mgr.update(id, updates);
         // As with delete, completion is signalled only after the manager's update returns
         // normally.
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

}
