/*
 * Exposes the usage statistics API calls. Each call fetches the caller's ViewAPIContext, builds a
 * fresh UsageStatisticsManager and completes the future with its result. Exceptions from the
 * manager, such as a failed privilege check, leave these methods unhandled instead of being placed
 * in the future.
 */
package com.vmware.vdi.vlsi.server.statistics;

import com.vmware.vdi.vlsi.binding.vdi.statistics.UsageStatistics;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class UsageStatisticsServer extends ManagedObjectBase implements UsageStatistics {

   public UsageStatisticsServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void getLicensingCounters(Future<LicensingCountersInfo> f) {
      // A new manager per call keeps the privilege checks bound to the current caller's context.
      ViewAPIContext ctx = ViewAPIContext.get();
      UsageStatisticsManager manager = new UsageStatisticsManager(ctx);

      f.set(manager.getLicensingCounters());
   }

   @Override
   public void resetHighestUsageCount(Future<Void> f) {
      ViewAPIContext ctx = ViewAPIContext.get();
      UsageStatisticsManager manager = new UsageStatisticsManager(ctx);

      manager.resetHighestUsageCount();
      // The future completes only after the reset returns; if the reset throws, set is never
      // reached.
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
