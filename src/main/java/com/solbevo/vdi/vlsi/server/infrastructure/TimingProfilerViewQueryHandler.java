/*
 * Plugs the timing profiler view into the generic query framework. It reports the entity type and
 * class, and builds a TimingProfilerViewQuery for each request.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.AuditEvent;
import com.solbevo.vdi.vlsi.server.query.Query;
import com.solbevo.vdi.vlsi.server.query.QueryHandler;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

public class TimingProfilerViewQueryHandler implements QueryHandler {

   @Override
   public VmodlType getQueryEntityType() {
      return VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(AuditEvent.TimingProfilerView.class);
   }

   @Override
   public int getCount(final com.solbevo.vdi.vlsi.server.query.Query.Definition queryDef) {
      final TimingProfilerViewQuery q = new TimingProfilerViewQuery(queryDef);

      // Count and query are one-shot: the query is closed right after its single use.
      final int result = q.getRemainingCount();
      q.close();
      return result;
   }

   @Override
   public Query.Results query(final Query.Definition queryDef) {
      final TimingProfilerViewQuery q = new TimingProfilerViewQuery(queryDef);
      final Query.Results results = q.getNext();
      q.close();
      return results;
   }

   @Override
   public Query createQuery(final Query.Definition queryDef) {
      // Unlike the methods above, the query is returned open, so closing it is left to the caller.
      return new TimingProfilerViewQuery(queryDef);
   }

   @Override
   public Class<?> getQueryObjectClass() {
      return AuditEvent.TimingProfilerView.class;
   }

}
