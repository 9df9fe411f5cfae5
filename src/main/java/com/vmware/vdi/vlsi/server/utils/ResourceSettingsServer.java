/*
 * Managed-object entry point for resource settings.
 */
package com.vmware.vdi.vlsi.server.utils;

import com.vmware.vdi.vlsi.binding.vdi.utils.ResourceSettings;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ResourceSettingsServer  extends ManagedObjectBase implements ResourceSettings {

   public ResourceSettingsServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }

   /**
    * Builds a ResourceSettingsManager from the current request's ViewAPIContext and completes the
    * future with its result, or with the caught throwable through FaultUtil.
    */
   @Override
   public void get(final Future<ResourceSettingsInfo> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final ResourceSettingsManager mgr = new ResourceSettingsManager(ctx);
         f.set(mgr.get());
      } catch(final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

}
