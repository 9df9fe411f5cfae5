/*
 * Connects the helpdesk activity view to the query framework by reporting its entity type and
 * class. For counts and one-shot queries it builds a HelpdeskActivityViewQuery, reads one value
 * and closes it; createQuery returns the query unclosed, leaving its lifecycle to the caller.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.AuditEvent;
import com.vmware.vdi.vlsi.server.query.Query;
import com.vmware.vdi.vlsi.server.query.QueryHandler;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

public class HelpdeskActivityViewQueryHandler implements QueryHandler{

   @Override
   public VmodlType getQueryEntityType() {
      VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      return typeMap.getVmodlType(AuditEvent.HelpdeskActivityView.class);
   }

   @Override
   public int getCount(Query.Definition queryDef) {
      HelpdeskActivityViewQuery query = new HelpdeskActivityViewQuery(queryDef);
      // The remaining count is read before close releases the query.
      int result = query.getRemainingCount();
      query.close();
      return result;
   }

   @Override
   public Query.Results query(Query.Definition queryDef) {
      HelpdeskActivityViewQuery query = new HelpdeskActivityViewQuery(queryDef);
      // Only the first page from getNext is returned; later pages need createQuery.
      Query.Results results = query.getNext();
      query.close();
      return results;
   }

   @Override
   public Query createQuery(Query.Definition queryDef) {
     // The query is returned open, so it is not closed here.
     return new HelpdeskActivityViewQuery(queryDef);
   }

   @Override
   public Class<?> getQueryObjectClass() {
      return AuditEvent.HelpdeskActivityView.class;
   }

}
