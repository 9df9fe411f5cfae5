/*
 * Exposes the logon timing calls as a managed object. Each request builds a fresh
 * LogonTimingManager from the current API context and completes the future with its result. Any
 * Throwable, including faults from the manager, goes into the future instead of being thrown.
 */
package com.vmware.vdi.vlsi.server.helpdesk;

import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.LogonTiming;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Server-side implementation for {@link LogonTiming}.
 *
 */
public class LogonTimingServer extends ManagedObjectBase implements LogonTiming {

	public LogonTimingServer(String moId, AdapterServer server) {
		super(moId, server);
	}

	@Override
	public void getClientLogonTimingData(SessionId sessionId, Future<String> f) {
		try {
			// Fetched inside the try, so a failure to get the context also reaches the future as
			// an exception.
			ViewAPIContext apiCtx = ViewAPIContext.get();
			LogonTimingManager mgr = new LogonTimingManager(apiCtx);
			f.set(mgr.getClientLogonTimingData(sessionId));
		} catch (Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}
	}

	@Override
	public void getLogonSegment(
			SessionId sessionId,
			Future<LogonSegmentRecord> f) {
		try {
			ViewAPIContext apiCtx = ViewAPIContext.get();
			LogonTimingManager mgr = new LogonTimingManager(apiCtx);
			f.set(mgr.getLogonSegment(sessionId));
		} catch (Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}
	}
}
