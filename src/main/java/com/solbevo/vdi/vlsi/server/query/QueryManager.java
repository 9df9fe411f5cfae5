/*
 * Serves one request's count, one-shot query or paged-query creation. Each call finds the handler
 * for the requested entity type, converts the wire QueryDefinition into a Query.Definition with
 * defaults applied, and delegates to the handler. Paged queries are kept in queryStore, inherited
 * from AbstractQueryManager, so they can be fetched later.
 */
package com.solbevo.vdi.vlsi.server.query;

import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.AuditEvent;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.EventDatabase;
import com.solbevo.vdi.vlsi.binding.vdi.query.QueryDefinition;
import com.solbevo.vdi.vlsi.binding.vdi.query.QueryResults;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

public class QueryManager extends AbstractQueryManager {

    private final ViewAPIContext ctx;

    public QueryManager(ViewAPIContext ctx) {
        super(ctx);
        this.ctx = ctx;
    }

    public int getCount(QueryDefinition queryDef) {
        final QueryHandler handler = QueryHandlerRegistrar.getQueryHandler(queryDef.getQueryEntityType());
        final Query.Definition def = createQueryDef(queryDef);
        return handler.getCount(def);
    }

    public QueryResults query(QueryDefinition queryDef) {
        final QueryHandler handler = QueryHandlerRegistrar.getQueryHandler(queryDef.getQueryEntityType());
        final Query.Definition def = createQueryDef(queryDef);
        final Query.Results res = handler.query(def);
        // A one-shot query is never stored, so its results carry no query id.
        return createQueryResults(res, null);
    }

    public QueryResults create(QueryDefinition queryDef) {
        // Checked up front so that a full store fails before the handler builds a query; store
        // repeats the check under its lock.
        queryStore.checkQuota();

        final QueryHandler handler = QueryHandlerRegistrar.getQueryHandler(queryDef.getQueryEntityType());
        final Query.Definition def = createQueryDef(queryDef);
        final Query query = handler.createQuery(def);
        try {
            // The first page is fetched before the query is stored. If fetching, converting or
            // storing throws, the query is closed and the exception rethrown, so it is not left
            // open.
            final Query.Results res = query.getNext();
            final QueryResults results = createQueryResults(res, query.getQueryId());
            queryStore.store(query);
            return results;
        }
        catch (RuntimeException e) {
            // Cleanup the broken query.
            query.close();
            throw e;
        }
    }

    private Query.Definition createQueryDef(QueryDefinition queryDef) {
        final Query.Definition result = new Query.Definition();

        result.ctx = this.ctx;
        result.queryEntityType = queryDef.getQueryEntityType();
        result.filter = queryDef.getFilter();
        result.sortBy = queryDef.getSortBy();
        if (queryDef.getSortDescending() == null) {
            result.sortDescending = false;
        } else {
            result.sortDescending = queryDef.getSortDescending();
        }
        // Null or negative offsets become 0, so -5 starts at the first result; limit below follows
        // the same rule.
        if ((queryDef.getStartingOffset() == null) || (queryDef.getStartingOffset() < 0)) {
            result.startingOffset = 0;
        } else {
            result.startingOffset = queryDef.getStartingOffset();
        }
        if ((queryDef.getLimit() == null) || (queryDef.getLimit() < 0)) {
            result.limit = 0;
        } else {
            result.limit = queryDef.getLimit();
        }

        // Default max page size
        int pageSize = 1_000;

        Integer requestedSize = queryDef.getMaxPageSize();

        if (requestedSize != null && requestedSize > 0) {
            if (!result.queryEntityType.equals(VmodlTypeMap.Factory.getTypeMap().getVmodlType(EventDatabase.EventSummaryView.class).getTypeName())
                    && !result.queryEntityType.equals(VmodlTypeMap.Factory.getTypeMap().getVmodlType(AuditEvent.AuditEventSummaryView.class).getTypeName())
                    && !result.queryEntityType.equals(VmodlTypeMap.Factory.getTypeMap().getVmodlType(AuditEvent.HelpdeskActivityView.class).getTypeName())) {
                pageSize = Math.min(pageSize, requestedSize);
            } else {
                pageSize = requestedSize;
            }
        }

        result.maxPageSize = pageSize;

        return result;
    }
}
