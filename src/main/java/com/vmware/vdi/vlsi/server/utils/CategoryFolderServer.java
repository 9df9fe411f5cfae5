/*
 * Serves the category folder list by creating a CategoryFolderManager for the current
 * ViewAPIContext and completing the future with its sorted names, passing any Throwable to
 * FaultUtil.setExceptionInFuture.
 */
package com.vmware.vdi.vlsi.server.utils;

import com.vmware.vdi.vlsi.binding.vdi.utils.CategoryFolder;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class CategoryFolderServer extends ManagedObjectBase implements CategoryFolder {

   public CategoryFolderServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void list(Future<String[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         CategoryFolderManager mgr = new CategoryFolderManager(ctx);
         // A new manager per call binds its object stores to this request's context.
         f.set(mgr.list());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

}
