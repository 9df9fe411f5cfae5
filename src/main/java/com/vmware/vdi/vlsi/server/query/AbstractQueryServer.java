/*
 * Exposes the query operations as a managed object whose methods report through a Future instead
 * of returning. Each method takes the calling thread's ViewAPIContext, builds an
 * AbstractQueryManager on it, runs one operation and then completes the future. Because the
 * manager reads its store from the session, a fresh manager per call still sees the queries
 * created earlier in that session. Any Throwable, faults included, is handed to FaultUtil to be
 * set in the future rather than thrown to the caller.
 */
package com.vmware.vdi.vlsi.server.query;

import com.vmware.vdi.vlsi.binding.vdi.entity.QueryId;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryResults;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public abstract class AbstractQueryServer extends ManagedObjectBase {

   public AbstractQueryServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }

   public final void getNext(final QueryId queryId, final Future<QueryResults> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         AbstractQueryManager queryManager = new AbstractQueryManager(ctx);
         // The future is completed with the next page only if the lookup and paging succeed;
         // otherwise the catch sets the failure.
         f.set(queryManager.getNext(queryId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   public final void delete(final QueryId queryId, final Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         AbstractQueryManager queryManager = new AbstractQueryManager(ctx);
         queryManager.delete(queryId);
         // The Void future is completed with no value only after the deletion has returned.
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   public final void deleteAll(final Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         AbstractQueryManager queryManager = new AbstractQueryManager(ctx);
         queryManager.deleteAll();
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * Unlike the other operations, this method is not final, so subclasses may override it.
    */
   public void deleteByIds(QueryId[] ids, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         AbstractQueryManager queryManager = new AbstractQueryManager(ctx);
         // The five-ID limit is enforced inside the manager, and its fault reaches the caller
         // through the future.
         queryManager.deleteByIds(ids);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
