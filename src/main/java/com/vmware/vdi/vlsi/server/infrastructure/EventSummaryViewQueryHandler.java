/*
 * Builds an EventSummaryViewQuery from the given definition in every method. getCount and query
 * close it before returning; createQuery hands it back open.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.EventDatabase.EventSummaryView;
import com.vmware.vdi.vlsi.server.query.Query;
import com.vmware.vdi.vlsi.server.query.Query.Definition;
import com.vmware.vdi.vlsi.server.query.Query.Results;
import com.vmware.vdi.vlsi.server.query.QueryHandler;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

public class EventSummaryViewQueryHandler implements QueryHandler {

   @Override
   public VmodlType getQueryEntityType() {
      return VmodlTypeMap.Factory.getTypeMap().getVmodlType(EventSummaryView.class);
   }

   @Override
   public int getCount(Definition queryDef) {
      // Each count opens its own query, reads the remaining count once and closes it, so no state
      // carries between calls.
      EventSummaryViewQuery query = new EventSummaryViewQuery(queryDef);
      int result = query.getRemainingCount();
      query.close();
      return result;
   }

   @Override
   public Results query(Definition queryDef) {
      // Returns only what a single getNext call yields on a fresh query, then closes that query.
      EventSummaryViewQuery query = new EventSummaryViewQuery(queryDef);
      Results result = query.getNext();
      query.close();
      return result;
   }

   @Override
   public Query createQuery(Definition queryDef) {
      // The query is returned unclosed, so the caller must close it.
      return new EventSummaryViewQuery(queryDef);
   }

   @Override
   public Class<EventSummaryView> getQueryObjectClass() {
      return EventSummaryView.class;
   }
   
}
