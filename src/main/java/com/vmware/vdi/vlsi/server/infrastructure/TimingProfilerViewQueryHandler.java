/*
 * Answers queries for timing profiler audit events by delegating to TimingProfilerViewQuery.
 * getCount and query each build a one-off query, read from it once and close it before returning.
 * createQuery instead hands back the query still open. The entity type and the object class both
 * identify AuditEvent.TimingProfilerView.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.AuditEvent;
import com.vmware.vdi.vlsi.server.query.Query;
import com.vmware.vdi.vlsi.server.query.QueryHandler;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

public class TimingProfilerViewQueryHandler implements QueryHandler {

    /**
     * {@inheritDoc}
     */
    @Override
    public VmodlType getQueryEntityType() {
       //Returns the type of the timing profiler data model object
    	return VmodlTypeMap.Factory.getTypeMap().getVmodlType(AuditEvent.TimingProfilerView.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount(Query.Definition queryDef) {
       //Return a count of the results corresponding to the query key
       TimingProfilerViewQuery query = new TimingProfilerViewQuery(queryDef);
       // The count comes from a fresh query built for this call alone, and that query is closed
       // before the count is returned.
       int result = query.getRemainingCount();
       query.close();
       return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Query.Results query(Query.Definition queryDef) {
      TimingProfilerViewQuery query = new TimingProfilerViewQuery(queryDef);
      // Only one getNext call is made, so the results are whatever that single call yields; the
      // query is closed straight after.
      Query.Results results = query.getNext();
      query.close();
      return results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Query createQuery(Query.Definition queryDef) {
      // Unlike getCount and query, this returns the query without closing it, so closing it falls
      // to the caller.
      return new TimingProfilerViewQuery(queryDef);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getQueryObjectClass() {
    	return AuditEvent.TimingProfilerView.class;
    }

}
