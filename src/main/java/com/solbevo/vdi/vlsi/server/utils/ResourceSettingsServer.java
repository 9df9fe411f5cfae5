/*
 * Serves the asynchronous get of resource settings. Each call builds a ResourceSettingsManager
 * from the current ViewAPIContext and sets its result, or any Throwable it raises, into the
 * future.
 */
package com.solbevo.vdi.vlsi.server.utils;

import com.solbevo.vdi.vlsi.binding.vdi.utils.ResourceSettings;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * {@link ResourceSettings} implementation
 *
 */
public class ResourceSettingsServer extends ManagedObjectBase implements ResourceSettings {

   /**
    * constructor
    *
    * @param moId the moId
    * @param server the server
    */
   public ResourceSettingsServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void get(Future<ResourceSettingsInfo> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         ResourceSettingsManager mgr = new ResourceSettingsManager(ctx);
         // Any permission filtering is left to the manager; this method only forwards its result.
         f.set(mgr.get());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
