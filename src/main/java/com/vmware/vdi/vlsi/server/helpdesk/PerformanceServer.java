/*
 * Serves the helpdesk performance calls by handing each one to a PerformanceManager built for that
 * request from the current API context. Every method follows the same steps: get the context,
 * build the manager, set the future with the manager's result, and put any Throwable into the
 * future. Historical data and remote application statistics have both single-session and bulk
 * forms. A bulk form takes an array of session ids and gets one result array from a single manager
 * call.
 */
package com.vmware.vdi.vlsi.server.helpdesk;

import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Server-side implementation for {@link Performance}.
 *
 *
 */
public class PerformanceServer extends ManagedObjectBase implements Performance {

	public PerformanceServer(String moId, AdapterServer server) {
		super(moId, server);
	}

	@Override
	public void get(SessionId sessionId, Long timestamp, Future<PerformanceInfo> f) {
		try {
			ViewAPIContext apiCtx = ViewAPIContext.get();
			PerformanceManager mgr = new PerformanceManager(apiCtx);
			// The timestamp is passed on unchanged; how a null timestamp is handled is up to
			// PerformanceManager.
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


	@Override
	public void getDisplayProtocolPerformanceData(SessionId sessionId,
						Future<DisplayProtocolPerformanceData> f) {
		try {
			ViewAPIContext apiCtx = ViewAPIContext.get();
			PerformanceManager mgr = new PerformanceManager(apiCtx);
			// The API method getDisplayProtocolPerformanceData maps to the manager's
			// getProtocolPerformanceData.
			f.set(mgr.getProtocolPerformanceData(sessionId));
		} catch (Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}
	}

	@Override
	public void getProcessPerformanceData(SessionId sessionId, ProcessFilter
						processFilter, Future<ProcessPerformanceData[]> f) {
		try {
			ViewAPIContext apiCtx = ViewAPIContext.get();
			PerformanceManager mgr = new PerformanceManager(apiCtx);
			// processFilter is passed through as given, so any filtering of process rows happens
			// in the manager.
			f.set(mgr.getProcessPerformanceData(sessionId, processFilter));
		} catch (Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}
	}

	@Override
	public void getRemoteApplicationPerformanceData(SessionId id,
			Future<RemoteApplicationStatistics[]> f) {
        // Alias of getRemoteApplicationStatistics: both API methods share one code path and error
        // handling, so a change to either affects both.
        getRemoteApplicationStatistics(id, f);
	}

    @Override
    public void getRemoteApplicationStatistics(SessionId id, Future<RemoteApplicationStatistics[]> f) {
        try {
            ViewAPIContext apiCtx = ViewAPIContext.get();
            PerformanceManager mgr = new PerformanceManager(apiCtx);
            RemoteApplicationStatistics[] remoteApplicationStatistics =
                    mgr.getRemoteApplicationStatistics(id);
            f.set(remoteApplicationStatistics);
        } catch(Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    /**
     * Bulk helpdesk operation for getHistoricalPerformanceData
     */
    @Override
    public void getBulkHistoricalPerformanceData(SessionId[] sessionIds, Future<Performance.SessionHistoricalPerformanceData[]> f){
        try {
            ViewAPIContext apiCtx = ViewAPIContext.get();
            PerformanceManager mgr = new PerformanceManager(apiCtx);
            // The whole array is handled in one manager call; if it throws, the future gets the
            // exception and no partial results.
            f.set(mgr.getBulkHistoricalPerformanceData(sessionIds));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }


    /**
     * Bulk helpdesk operation for getRemoteApplicationStatistics
     */
    @Override
    public void getBulkRemoteApplicationStatistics(SessionId[] sessionIds, Future<SessionRemoteApplicationStatistics[]> f){
        try {
            ViewAPIContext apiCtx = ViewAPIContext.get();
            PerformanceManager mgr = new PerformanceManager(apiCtx);
            // Same all-or-nothing behaviour as the bulk historical call: one manager call, one
            // array, or one exception in the future.
            f.set(mgr.getBulkRemoteApplicationStatistics(sessionIds));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
