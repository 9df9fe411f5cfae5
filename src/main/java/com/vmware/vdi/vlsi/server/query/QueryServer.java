/*
 * Exposes the query service operations over the vmomi adapter server and registers the given
 * handlers at construction. Each call reads the current ViewAPIContext, builds a fresh
 * QueryManager for it and completes the future with the result. Any Throwable, including faults
 * from handler lookup or filter building, is delivered through the future instead of thrown.
 */
package com.vmware.vdi.vlsi.server.query;

import com.vmware.vdi.vlsi.binding.vdi.query.QueryDefinition;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryResults;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryService;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;

/**
 * A vlsi framework server implementation of QueryService.
 */
public class QueryServer extends AbstractQueryServer implements QueryService {
   public QueryServer(String moId, AdapterServer server, QueryHandler... queryHandlers) {
      super(moId, server);

      // Handlers go into the static registrar, so every QueryManager sees them, and they replace
      // earlier handlers for the same entity type.
      for (QueryHandler queryHandler : queryHandlers) {
         QueryHandlerRegistrar.registerQueryHandler(queryHandler);
      }
   }

   @Override
   public void getCount(QueryDefinition queryDef, Future<Integer> future) {
      try {
         // The context is read per call, so each request's manager works with that request's
         // caller.
         ViewAPIContext ctx = ViewAPIContext.get();
         QueryManager queryManager = new QueryManager(ctx);
         future.set(queryManager.getCount(queryDef));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void query(QueryDefinition queryDef, Future<QueryResults> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         QueryManager queryManager = new QueryManager(ctx);
         future.set(queryManager.query(queryDef));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void create(QueryDefinition queryDef, Future<QueryResults> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         QueryManager queryManager = new QueryManager(ctx);
         future.set(queryManager.create(queryDef));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }
}
