/*
 * Plugs helpdesk activity audit queries into the query framework. It reports the
 * HelpdeskActivityView entity type and class, and each operation builds a fresh
 * HelpdeskActivityViewQuery from the given definition.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.AuditEvent;
import com.solbevo.vdi.vlsi.server.query.Query;
import com.solbevo.vdi.vlsi.server.query.QueryHandler;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

public class HelpdeskActivityViewQueryHandler implements QueryHandler {

	@Override
	public VmodlType getQueryEntityType() {
		return VmodlTypeMap.Factory.getTypeMap().getVmodlType(AuditEvent.HelpdeskActivityView.class);
	}

	@Override
	public int getCount(Query.Definition queryDef) {
		// One-shot use: the query is created, asked for its count, and closed before the count is
		// returned.
		HelpdeskActivityViewQuery query = new HelpdeskActivityViewQuery(queryDef);
		final int result = query.getRemainingCount();
		query.close();
		return result;
	}

	@Override
	public Query.Results query(Query.Definition queryDef) {
		HelpdeskActivityViewQuery query = new HelpdeskActivityViewQuery(queryDef);
		final Query.Results results = query.getNext();
		query.close();
		return results;
	}

	@Override
	public Query createQuery(Query.Definition queryDef) {
		// Unlike getCount and query, this method does not close the query, so closing it falls to
		// the caller.
		return new HelpdeskActivityViewQuery(queryDef);
	}

	@Override
	public Class<?> getQueryObjectClass() {
		return AuditEvent.HelpdeskActivityView.class;
	}

}
