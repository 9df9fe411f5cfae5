/*
 * Serves summary statistics requests for virtual centers by building a statistics manager from the
 * current request's view API context and completing the caller's future with its result. Both
 * methods catch any Throwable and pass it to FaultUtil, so a failure reaches the caller through
 * the future rather than as a thrown exception.
 */
package com.solbevo.vdi.vlsi.server.statistics;

import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.solbevo.vdi.vlsi.binding.vdi.statistics.VirtualCenterStatistics;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class VirtualCenterStatisticsServer extends ManagedObjectBase implements VirtualCenterStatistics {

	public VirtualCenterStatisticsServer(String moId, AdapterServer server) {
		super(moId, server);
	}

	@Override
	public void getSummaryStatistics(VirtualCenterId id, Future<VirtualCenterSummaryStatistics> f) {
		try {
			ViewAPIContext ctx = ViewAPIContext.get();
			// A fresh manager is created on each call, bound to that call's context.
			VirtualCenterStatisticsManager mgr = new VirtualCenterStatisticsManager(ctx);
			f.set(mgr.getSummaryStatistics(id));
		} catch (Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}
	}

	@Override
	public void listSummaryStatistics(Future<VirtualCenterSummaryStatistics[]> f) {
		try {
			ViewAPIContext ctx = ViewAPIContext.get();
			VirtualCenterStatisticsManager mgr = new VirtualCenterStatisticsManager(ctx);
			f.set(mgr.listSummaryStatistics());
		} catch (Throwable t) {
			FaultUtil.setExceptionInFuture(f, t);
		}
	}

}
