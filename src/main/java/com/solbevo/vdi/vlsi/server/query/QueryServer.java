/*
 * Exposes count, query and create as asynchronous service calls that complete a Future. Each call
 * reads the caller's ViewAPIContext and builds a fresh QueryManager for it. It then sets either
 * the result or the caught throwable on the future through FaultUtil.
 */
package com.solbevo.vdi.vlsi.server.query;

import com.solbevo.vdi.vlsi.binding.vdi.query.QueryDefinition;
import com.solbevo.vdi.vlsi.binding.vdi.query.QueryResults;
import com.solbevo.vdi.vlsi.binding.vdi.query.QueryService;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;

public class QueryServer extends AbstractQueryServer implements QueryService {

    public QueryServer(String moId, AdapterServer server, QueryHandler... queryHandlers) {
        super(moId, server);
        // Handlers go into the static QueryHandlerRegistrar, so every QueryManager sees them, and
        // each one replaces any earlier handler for the same entity type.
        for (QueryHandler queryHandler : queryHandlers) {
            QueryHandlerRegistrar.registerQueryHandler(queryHandler);
        }
    }

    @Override
    public void getCount(QueryDefinition queryDef, Future<Integer> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            QueryManager queryManager = new QueryManager(ctx);
            f.set(queryManager.getCount(queryDef));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void query(QueryDefinition queryDef, Future<QueryResults> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            QueryManager queryManager = new QueryManager(ctx);
            f.set(queryManager.query(queryDef));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void create(QueryDefinition queryDef, Future<QueryResults> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            QueryManager queryManager = new QueryManager(ctx);
            f.set(queryManager.create(queryDef));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
