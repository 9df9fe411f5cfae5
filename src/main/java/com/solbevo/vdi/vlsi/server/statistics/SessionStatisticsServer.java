/*
 * Exposes the local session statistics query as a managed object: each request builds a manager
 * from the caller's API context and completes the future with its result, or with a fault if
 * anything is thrown.
 */
package com.solbevo.vdi.vlsi.server.statistics;

import com.solbevo.vdi.vlsi.binding.vdi.statistics.SessionStatistics;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class SessionStatisticsServer extends ManagedObjectBase implements SessionStatistics {

   public SessionStatisticsServer(String moId, AdapterServer server) {
        super(moId, server);
    }
   
    @Override
    public void getLocalSessionStatistics(Future<LocalSessionStatistics> f) {
       // Catching Throwable means that errors from the store listing or from record conversion
       // also reach the caller through the future and do not escape the method.
       try {
          ViewAPIContext apiCtx = ViewAPIContext.get();
          // A new manager for each request keeps its counters and user set apart from those of
          // other requests.
          SessionStatisticsManager mgr = new SessionStatisticsManager (apiCtx);
          f.set (mgr.getLocalSessionStatistics()); 
          mgr = null;
       } catch (Throwable t) {
          FaultUtil.setExceptionInFuture(f, t);
       }
    }
          
}
