/*
 * Managed-object front end for session performance queries. It delegates each call to a new
 * PerformanceManager built from the API context of the current request, and keeps no state between
 * calls. Every method catches any Throwable and stores it in the future, so both results and
 * failures reach the caller only through the future.
 */
package com.solbevo.vdi.vlsi.server.helpdesk;

import com.solbevo.vdi.vlsi.binding.vdi.entity.SessionId;
import com.solbevo.vdi.vlsi.binding.vdi.helpdesk.Performance;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class PerformanceServer extends ManagedObjectBase implements Performance {

  public PerformanceServer(String moId, AdapterServer server) {
    super(moId, server);
  }

  @Override
  public void get(SessionId sessionId, Long timestamp, Future<PerformanceInfo> f) {
    try {
      ViewAPIContext apiCtx = ViewAPIContext.get();
      PerformanceManager mgr = new PerformanceManager(apiCtx);
      f.set(mgr.get(sessionId, timestamp));
    } catch (Throwable t) {
      FaultUtil.setExceptionInFuture(f, t);
    }
  }

  @Override
  public void getHistoricalPerformanceData(SessionId sessionId,
         Future<HistoricalPerformanceData[]> f) {
    try {
      ViewAPIContext apiCtx = ViewAPIContext.get();
      PerformanceManager mgr = new PerformanceManager(apiCtx);
      f.set(mgr.getHistoricalPerformanceData(sessionId));
    } catch (Throwable t) {
      FaultUtil.setExceptionInFuture(f, t);
    }
  }

  /**
   * The interface method and the manager method have different names here: the display protocol
   * call maps to getProtocolPerformanceData.
   */
  @Override
  public void getDisplayProtocolPerformanceData(SessionId sessionId,
        Future<DisplayProtocolPerformanceData> f) {

    try {
      ViewAPIContext apiCtx = ViewAPIContext.get();
      PerformanceManager mgr = new PerformanceManager(apiCtx);
      f.set(mgr.getProtocolPerformanceData(sessionId));
    } catch (Throwable t) {
      FaultUtil.setExceptionInFuture(f, t);
    }
  }

  @Override
  public void getProcessPerformanceData(SessionId sessionId, ProcessFilter processFilter,
      Future<ProcessPerformanceData[]> f) {

    try {
      ViewAPIContext apiCtx = ViewAPIContext.get();
      PerformanceManager mgr = new PerformanceManager(apiCtx);
      f.set(mgr.getProcessPerformanceData(sessionId, processFilter));
    } catch (Throwable t) {
      FaultUtil.setExceptionInFuture(f, t);
    }
  }

  /**
   * A pure alias: it forwards the same id and future to getRemoteApplicationStatistics, so both
   * names share one code path and one error handling.
   */
  @Override
  public void getRemoteApplicationPerformanceData(SessionId id, Future<RemoteApplicationStatistics[]> f) {
    this.getRemoteApplicationStatistics(id, f);
  }

  @Override
  public void getRemoteApplicationStatistics(SessionId id, Future<RemoteApplicationStatistics[]> f) {
      try {
          ViewAPIContext apiCtx = ViewAPIContext.get();
          PerformanceManager mgr = new PerformanceManager(apiCtx);
          f.set(mgr.getRemoteApplicationStatistics(id));
      } catch (Throwable t) {
          FaultUtil.setExceptionInFuture(f, t);
      }
  }
  
  /**
   * The whole id array goes to the manager in one call; this layer does no per-id validation or
   * splitting.
   */
  @Override
  public void getBulkHistoricalPerformanceData(SessionId[] ids, Future<SessionHistoricalPerformanceData[]> f) {
    try {
      ViewAPIContext apiCtx = ViewAPIContext.get();
      PerformanceManager mgr = new PerformanceManager(apiCtx);
      f.set(mgr.getBulkHistoricalPerformanceData(ids));
    } catch (Throwable t) {
      FaultUtil.setExceptionInFuture(f, t);
    }
  }

  @Override
  public void getBulkRemoteApplicationStatistics(SessionId[] ids,
          Future<SessionRemoteApplicationStatistics[]> f) {
      try {
          ViewAPIContext apiCtx = ViewAPIContext.get();
          PerformanceManager mgr = new PerformanceManager(apiCtx);
          f.set(mgr.getBulkRemoteApplicationStatistics(ids));
      } catch (Throwable t) {
          FaultUtil.setExceptionInFuture(f, t);
      }
  }
}
