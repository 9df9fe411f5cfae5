/*
 * Serves event database health as a managed object: get builds a manager for the caller's API
 * context and completes the future with its result, or with any failure raised along the way.
 */
package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.vlsi.binding.vdi.health.EventDatabaseHealth;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class EventDatabaseHealthServer extends ManagedObjectBase implements EventDatabaseHealth {
   public EventDatabaseHealthServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   /**
    * The manager is created per call, and the flag is passed unchanged, so null means statistics
    * are gathered.
    */
   public void get(Boolean skipEventStatistics, Future<EventDatabaseHealth.EventDatabaseHealthInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         EventDatabaseHealthManager mgr = new EventDatabaseHealthManager(ctx);
         f.set(mgr.get(skipEventStatistics));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }
}
