/*
 * Plugs audit event summaries into the query framework. getCount and query each build a one-shot
 * AuditEventSummaryViewQuery, take a single count or page from it, and close it. createQuery
 * instead hands an open query to the caller, who then owns closing it.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.AuditEvent;
import com.solbevo.vdi.vlsi.server.query.Query;
import com.solbevo.vdi.vlsi.server.query.QueryHandler;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

public class AuditEventSummaryViewQueryHandler implements QueryHandler {

    @Override
    public VmodlType getQueryEntityType() {
        return VmodlTypeMap.Factory.getTypeMap().getVmodlType(AuditEvent.AuditEventSummaryView.class);
    }

    @Override
    public int getCount(final Query.Definition queryDef) {
        final AuditEventSummaryViewQuery query = new AuditEventSummaryViewQuery(queryDef);
        // Runs on a freshly built query, before any page has been fetched from it.
        final int result = query.getRemainingCount();

        query.close();

        return result;
    }

    @Override
    public Query.Results query(final Query.Definition queryDef) {
        final AuditEventSummaryViewQuery query = new AuditEventSummaryViewQuery(queryDef);
        // Only the first page is returned; later pages need a query obtained from createQuery.
        final Query.Results results = query.getNext();

        query.close();

        return results;
    }

    @Override
    public Query createQuery(final Query.Definition queryDef) {
        return new AuditEventSummaryViewQuery(queryDef);
    }

    @Override
    public Class<?> getQueryObjectClass() {
        return AuditEvent.AuditEventSummaryView.class;
    }
}
