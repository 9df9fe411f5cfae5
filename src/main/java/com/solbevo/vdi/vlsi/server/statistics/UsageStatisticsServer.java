/*
 * Maps each of the three usage-statistics calls onto a fresh UsageStatisticsManager built from the
 * caller's API context. None of them catches exceptions, so a privilege failure or a tracker error
 * leaves the method directly and is never set on the future.
 */
package com.solbevo.vdi.vlsi.server.statistics;

import com.solbevo.vdi.vlsi.binding.vdi.statistics.UsageStatistics;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class UsageStatisticsServer extends ManagedObjectBase implements UsageStatistics {

    public UsageStatisticsServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    @Override
    public void getLicensingCounters(Future<LicensingCountersInfo> f) {
       ViewAPIContext ctx = ViewAPIContext.get();
       UsageStatisticsManager manager = new UsageStatisticsManager(ctx);
       f.set(manager.getLicensingCounters());       
    }
    
    @Override
    public void resetHighestUsageCount(Future<Void> f) {
       ViewAPIContext ctx = ViewAPIContext.get();
       UsageStatisticsManager manager = new UsageStatisticsManager(ctx);
       manager.resetHighestUsageCount();
       // The future is completed only after the reset has returned, so an exception there means it
       // is never set.
       f.set();       
    }
    
    @Override
    public void resetNamedUsersCount(Future<Void> f) {
      ViewAPIContext ctx = ViewAPIContext.get();
      UsageStatisticsManager manager = new UsageStatisticsManager(ctx);
      manager.resetNamedUsersCount();
      f.set();       
    }
}
