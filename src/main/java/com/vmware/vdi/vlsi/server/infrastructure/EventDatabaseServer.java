/*
 * Exposes the event-database settings as a managed object with get, update and clear operations.
 * Each call builds a fresh manager from the current request's context, runs one manager method,
 * and completes the future. Any Throwable, including permission faults, is put into the future
 * instead of being thrown to the caller.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.EventDatabase;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class EventDatabaseServer extends ManagedObjectBase implements EventDatabase {
  public EventDatabaseServer(String moId, AdapterServer server) {
    super(moId, server);
  }

  @Override
  public void get(Future<EventDatabaseInfo> f) {
    try {
      // The context is read inside the try, so a failure obtaining it also ends up in the future.
      ViewAPIContext ctx = ViewAPIContext.get();
      EventDatabaseManager manager = new EventDatabaseManager(ctx);
      f.set(manager.get());
    } catch (Throwable t) {
      FaultUtil.setExceptionInFuture(f, t);
    }
  }

  @Override
  public void update(MapEntry[] changes, Future<Void> f) {
    try {
      ViewAPIContext ctx = ViewAPIContext.get();
      EventDatabaseManager manager = new EventDatabaseManager(ctx);
      manager.update(changes);
      f.set();
    } catch (Throwable t) {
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
    } catch (Throwable t) {
      FaultUtil.setExceptionInFuture(f, t);
    }
  }
}
