/*
 * Managed-object front end for logon timing. Each call reads the API context for the current
 * request, builds a fresh LogonTimingManager with it, and completes the future with the manager's
 * result. Any Throwable, including privilege or not-found faults, is placed in the future instead
 * of thrown, so callers see failures only through the future.
 */
package com.solbevo.vdi.vlsi.server.helpdesk;

import com.solbevo.vdi.vlsi.binding.vdi.entity.SessionId;
import com.solbevo.vdi.vlsi.binding.vdi.helpdesk.LogonTiming;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class LogonTimingServer extends ManagedObjectBase implements LogonTiming {

  public LogonTimingServer(String moId, AdapterServer server) {
    super(moId, server);
  }

  @Override
  public void getClientLogonTimingData(SessionId sessionId, Future<String> f) {
    try {
      ViewAPIContext apiCtx = ViewAPIContext.get();
      LogonTimingManager mgr = new LogonTimingManager(apiCtx);
      f.set(mgr.getClientLogonTimingData(sessionId));
    } catch (Throwable t) {
      FaultUtil.setExceptionInFuture(f, t);
    }
  }

  @Override
  public void getLogonSegment(SessionId sessionId, Future<LogonTiming.LogonSegmentRecord> f) {
    try {
      ViewAPIContext apiCtx = ViewAPIContext.get();
      LogonTimingManager mgr = new LogonTimingManager(apiCtx);
      f.set(mgr.getLogonSegment(sessionId));
    } catch (Throwable t) {
      FaultUtil.setExceptionInFuture(f, t);
    }

  }

}
