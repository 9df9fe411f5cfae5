/*
 * Serves the event-database health get call. Each call builds a fresh manager from the current
 * ViewAPIContext and completes the future with its result.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.vlsi.binding.vdi.health.EventDatabaseHealth;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class EventDatabaseHealthServer extends ManagedObjectBase implements EventDatabaseHealth {
   public EventDatabaseHealthServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void get(Boolean skipEventStatistics, Future<EventDatabaseHealthInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         EventDatabaseHealthManager mgr = new EventDatabaseHealthManager(ctx);
         f.set(mgr.get(skipEventStatistics));
      } catch (final Throwable t) {
         // Any Throwable, including one from context lookup, is passed into the future rather than
         // thrown to the caller.
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
