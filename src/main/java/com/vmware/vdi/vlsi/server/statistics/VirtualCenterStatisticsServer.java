/*
 * Serves the two VirtualCenter statistics calls. Each call builds a fresh
 * VirtualCenterStatisticsManager from the current ViewAPIContext and passes its result back
 * through the supplied Future. Nothing is kept between calls, and every failure, including one
 * from ViewAPIContext.get, goes to FaultUtil, so the caller sees it only as an exception set on
 * the future.
 */
package com.vmware.vdi.vlsi.server.statistics;

import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.statistics.VirtualCenterStatistics;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class VirtualCenterStatisticsServer extends ManagedObjectBase implements VirtualCenterStatistics {

   public VirtualCenterStatisticsServer(String moId, AdapterServer serverObject) {
      super(moId, serverObject);
   }

   @Override
   public void getSummaryStatistics(VirtualCenterId virtualCenterId, Future<VirtualCenterSummaryStatistics> future) {
      // Throwable is caught, not just Exception, so that errors too are routed into the future
      // instead of escaping the method.
      try {
         ViewAPIContext context = ViewAPIContext.get();
         VirtualCenterStatisticsManager vcsm = new VirtualCenterStatisticsManager(context);
         future.set(vcsm.getSummaryStatistics(virtualCenterId));
      } catch (Throwable ex) {
         FaultUtil.setExceptionInFuture(future, ex);
      }
   }

   @Override
   public void listSummaryStatistics(Future<VirtualCenterSummaryStatistics[]> future) {
      try {
         ViewAPIContext context = ViewAPIContext.get();
         VirtualCenterStatisticsManager vcsm = new VirtualCenterStatisticsManager(context);
         future.set(vcsm.listSummaryStatistics());
      } catch (Throwable ex) {
         FaultUtil.setExceptionInFuture(future, ex);
      }
   }
}
