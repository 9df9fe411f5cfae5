/*
 * Exposes the session statistics API call. Each call builds a new SessionStatisticsManager from
 * the caller's context, so no per-call counters are shared between requests.
 */
package com.vmware.vdi.vlsi.server.statistics;

import com.vmware.vdi.vlsi.binding.vdi.statistics.SessionStatistics;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class SessionStatisticsServer extends ManagedObjectBase implements SessionStatistics {

   public SessionStatisticsServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void getLocalSessionStatistics(Future<LocalSessionStatistics> f) {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         SessionStatisticsManager mgr = new SessionStatisticsManager(apiCtx);
         f.set(mgr.getLocalSessionStatistics());
         mgr = null;
      } catch (Throwable t) {
         // Any throwable, including errors, is placed in the future as a fault rather than thrown
         // to the caller.
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

}
