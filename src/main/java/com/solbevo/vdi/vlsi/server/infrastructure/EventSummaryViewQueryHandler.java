/*
 * Serves queries over EventDatabase.EventSummaryView entities by wrapping each query definition in
 * an EventSummaryViewQuery. The one-shot count and query methods build a query, read a single
 * result from it, and close it before returning. createQuery instead hands back an open query, so
 * closing it is left to the caller.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.EventDatabase;
import com.solbevo.vdi.vlsi.server.query.Query;
import com.solbevo.vdi.vlsi.server.query.QueryHandler;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

public class EventSummaryViewQueryHandler implements QueryHandler {

    @Override
    public VmodlType getQueryEntityType() {
        return VmodlTypeMap.Factory.getTypeMap().getVmodlType(EventDatabase.EventSummaryView.class);
    }

    @Override
    public int getCount(Query.Definition queryDef) {
        EventSummaryViewQuery query = new EventSummaryViewQuery(queryDef);
        int result = query.getRemainingCount();
        query.close();
        return result;
    }

    @Override
    public Query.Results query(Query.Definition queryDef) {
        EventSummaryViewQuery query = new EventSummaryViewQuery(queryDef);
        // Returns only what one getNext call yields, not every remaining result.
        Query.Results results = query.getNext();
        query.close();
        return results;
    }

    @Override
    public Query createQuery(Query.Definition queryDef) {
        return new EventSummaryViewQuery(queryDef);
    }

    @Override
    public Class<EventDatabase.EventSummaryView> getQueryObjectClass() {
        return EventDatabase.EventSummaryView.class;
    }
}
