/*
 * Exposes farm health as a managed object. Each get builds a fresh FarmHealthManager from the
 * current ViewAPIContext and completes the Future with either the report or the fault.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.health.FarmHealth;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class FarmHealthServer extends ManagedObjectBase implements FarmHealth {

   public FarmHealthServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   public void get(FarmId farmId, Future<FarmHealthInfo> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final FarmHealthManager farmHealthManager = new FarmHealthManager(ctx);
         f.set(farmHealthManager.get(farmId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
