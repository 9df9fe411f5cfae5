/*
 * Exposes log collection operations to API clients. Each method reads the caller's ViewAPIContext,
 * builds a new LogCollectorManager from it for that one call, passes the arguments to the matching
 * manager method and places the result in the supplied Future. No state is kept between calls, so
 * the methods can be called in any order. Any Throwable, including a failure to look up the
 * context, goes to FaultUtil.setExceptionInFuture instead of escaping, so callers learn of
 * failures only through the Future.
 */
package com.vmware.vdi.vlsi.server.utils.logcollector;

import com.vmware.vdi.vlsi.binding.vdi.entity.LogCollectorTaskId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.utils.logcollector.LogCollector;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * {@link LogCollectorServer} implements the {@link LogCollector} interface and implements
 * functions exposed by VMOMIAdapter to the client
 */
public class LogCollectorServer extends ManagedObjectBase implements LogCollector {
   public LogCollectorServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }

   /**
    * Resolves download details for the given task ids and sets the manager's array result on the
    * future as it is returned.
    */
   @Override
   public void getDownloadURL(final LogCollectorTaskId[] taskIdentifiers, final Future<LogCollectorDownloadURLInfo[]> future) {
      ViewAPIContext ctx = null;
      try{
         ctx = ViewAPIContext.get();
         final LogCollectorManager mgr = new LogCollectorManager(ctx);
         future.set(mgr.getDownloadURLInfo(taskIdentifiers));
      } catch (final Throwable t) {
         // Catching Throwable rather than Exception means even errors complete the future with a
         // failure, instead of leaving a caller that is waiting on it without a result.
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void list(final UserOrGroupId userId, final Future<LogCollectorTaskInfo[]> future) {
      ViewAPIContext ctx = null;
      try {
         ctx = ViewAPIContext.get();
         final LogCollectorManager mgr = new LogCollectorManager(ctx);
         // A non-null user id goes to getTaskInfoByUser, and only a null id falls back to
         // fetchAllLogCollectorTaskInfo.
         if (userId != null) {
            future.set(mgr.getTaskInfoByUser(userId));
         } else {
            future.set(mgr.fetchAllLogCollectorTaskInfo());
         }
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void getTaskInfoById(final LogCollectorTaskId[] taskIdentifiers, final Future<LogCollectorTaskInfo[]> future) {
      ViewAPIContext ctx = null;
      try {
         ctx = ViewAPIContext.get();
         final LogCollectorManager mgr = new LogCollectorManager(ctx);
         // The ids array is forwarded as given, including when it is null or empty, with no
         // filtering at this layer.
         future.set(mgr.getTaskInfoById(taskIdentifiers));

      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void getLogLevels(final LogCollectorComponentIdentifier comp,
                            final Future<LogLevelInfo> future) {
      ViewAPIContext ctx = null;
      try {
         ctx = ViewAPIContext.get();
         final LogCollectorManager mgr = new LogCollectorManager(ctx);
         future.set(mgr.getLogLevels(comp));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void setLogLevels(final LogLevelSpec spec,
                            final Future<LogLevelInfo> future) {
      ViewAPIContext ctx = null;
      try {
         ctx = ViewAPIContext.get();
         final LogCollectorManager mgr = new LogCollectorManager(ctx);
         future.set(mgr.setLogLevels(spec));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void collect(final LogCollectorSpec[] logCollectorSpecArray,
                       final Future<LogCollectorTaskInfo[]> future) {
      ViewAPIContext ctx = null;
      try {
         ctx = ViewAPIContext.get();
         final LogCollectorManager mgr = new LogCollectorManager(ctx);
         future.set(mgr.collectDCT(logCollectorSpecArray));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void purge(final LogCollectorComponentIdentifier[] componentIdentifiers, final Future<LogCollectorTaskInfo[]> future) {
      ViewAPIContext ctx = null;
      try {
         ctx = ViewAPIContext.get();
         final LogCollectorManager mgr = new LogCollectorManager(ctx);
         future.set(mgr.purgeDCT(componentIdentifiers));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void clean(final LogCollectorTaskId[] taskIdentifiers, final Future<Void> future) {
      ViewAPIContext ctx = null;
      try {
         ctx = ViewAPIContext.get();
         final LogCollectorManager mgr = new LogCollectorManager(ctx);
         // finish produces no value, so the Void future is completed with the no-argument set only
         // after finish returns without throwing.
         mgr.finish(taskIdentifiers);
         future.set();
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void getTaskInfo(Future<LogCollectorTaskInfo[]> future) {
      ViewAPIContext ctx = null;
      try {
         ctx = ViewAPIContext.get();
         final LogCollectorManager mgr = new LogCollectorManager(ctx);
         // Unlike list, this always passes a null user to getTaskInfoByUser, so the outcome for a
         // null user is decided there.
         future.set(mgr.getTaskInfoByUser(null));
      } catch (final Throwable t){
         FaultUtil.setExceptionInFuture(future, t);
      }
   }
}
