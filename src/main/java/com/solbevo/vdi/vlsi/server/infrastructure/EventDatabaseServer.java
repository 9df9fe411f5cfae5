/*
 * Exposes the event database API: get, update and clear each build an EventDatabaseManager from
 * the current thread's ViewAPIContext, delegate to it and complete the Future.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.EventDatabase;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * API server implementation.
 */
public class EventDatabaseServer extends ManagedObjectBase implements EventDatabase {

   public EventDatabaseServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void get(Future<EventDatabaseInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         EventDatabaseManager manager = new EventDatabaseManager(ctx);
         f.set(manager.get());
      } catch(Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void update(MapEntry[] changes, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         EventDatabaseManager manager = new EventDatabaseManager(ctx);
         manager.update(changes);
         // Reached only when update returned normally, which means the new settings passed the
         // connection test and were written.
         f.set();
      } catch(Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void clear(Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         EventDatabaseManager manager = new EventDatabaseManager(ctx);
         manager.clear();
         f.set();
      } catch(Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
