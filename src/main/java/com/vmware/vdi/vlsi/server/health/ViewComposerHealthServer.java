/*
 * Keeps the View Composer health get and list endpoints, but both always fail. Each method throws
 * UnsupportedOperationException inside its own try, so the catch hands the exception to the future
 * through FaultUtil. The id argument is never read.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.health.ViewComposerHealth;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ViewComposerHealthServer extends ManagedObjectBase implements ViewComposerHealth {

   public ViewComposerHealthServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void get(VirtualCenterId id, Future<ViewComposerHealthInfo> f) {

      try {
         // Throwing inside the try, rather than returning directly, routes the failure through the
         // same future fault path used by the other health servers.
         throw new UnsupportedOperationException(
            "Get operation failed. View Composer is no longer supported from Horizon version 2012 onwards.");

      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void list(Future<ViewComposerHealthInfo[]> f) {

      try {
         throw new UnsupportedOperationException(
            "List operation failed. View Composer is no longer supported from Horizon version 2012 onwards.");

      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

}
