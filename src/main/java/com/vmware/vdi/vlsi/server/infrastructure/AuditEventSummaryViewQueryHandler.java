/*
 * Serves queries over audit event summary views by wrapping each request in an
 * AuditEventSummaryViewQuery. The one-shot count and fetch calls each open a query, read from it
 * once and close it. createQuery instead hands the open query back to the caller.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.AuditEvent;
import com.vmware.vdi.vlsi.server.query.Query;
import com.vmware.vdi.vlsi.server.query.QueryHandler;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

public class AuditEventSummaryViewQueryHandler implements QueryHandler {

   @Override
   public VmodlType getQueryEntityType() {
      return VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(AuditEvent.AuditEventSummaryView.class);
   }

   @Override
   public int getCount(Query.Definition queryDef) {
      // Each count builds its own query, so no state is shared between calls.
      AuditEventSummaryViewQuery query = new AuditEventSummaryViewQuery(queryDef);
      int result = query.getRemainingCount();
      query.close();
      return result;
   }

   @Override
   public Query.Results query(Query.Definition queryDef) {
      AuditEventSummaryViewQuery query = new AuditEventSummaryViewQuery(queryDef);
      Query.Results results = query.getNext();
      query.close();
      return results;
   }

   @Override
   public Query createQuery(Query.Definition queryDef) {
      // The query is returned without being closed, so closing it after reading falls to the
      // caller.
      return new AuditEventSummaryViewQuery(queryDef);
   }

   @Override
   public Class<?> getQueryObjectClass() {
      return AuditEvent.AuditEventSummaryView.class;      
   }

}
