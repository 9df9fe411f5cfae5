/*
 * Serves the three query operations for one caller context. Each looks up the handler registered
 * for the request's entity type, converts the wire QueryDefinition into a Query.Definition with
 * defaults applied, and delegates to it. getCount and query are one-shot. create also opens a
 * persistent query, returns its first chunk with its ID, and keeps it in the inherited queryStore.
 */
package com.vmware.vdi.vlsi.server.query;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.AuditEvent;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.EventDatabase;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryDefinition;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryResults;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

public class QueryManager extends AbstractQueryManager {
   private final ViewAPIContext ctx;

   public QueryManager(ViewAPIContext ctx) {
      super(ctx);
      this.ctx = ctx;
   }

   public int getCount(QueryDefinition queryDef) {
      QueryHandler handler = QueryHandlerRegistrar.getQueryHandler(queryDef.getQueryEntityType());
      Query.Definition def = createQueryDef(queryDef);
      return handler.getCount(def);
   }

   public QueryResults query(QueryDefinition queryDef) {
      QueryHandler handler = QueryHandlerRegistrar.getQueryHandler(queryDef.getQueryEntityType());
      Query.Definition def = createQueryDef(queryDef);
      Query.Results res = handler.query(def);
      return createQueryResults(res, null);
   }

   public QueryResults create(QueryDefinition queryDef) {
      // The quota is checked before the handler builds anything, so an over-limit request fails
      // early. store checks again under lock, because the store may fill in between.
      queryStore.checkQuota();
      QueryHandler handler = QueryHandlerRegistrar.getQueryHandler(queryDef.getQueryEntityType());
      Query.Definition def = createQueryDef(queryDef);
      Query query = handler.createQuery(def);

      // If the first fetch or the store call throws, the query is closed so it is not left open
      // unstored, and the error is rethrown.
      try {
         Query.Results res = query.getNext();
         QueryResults results = createQueryResults(res, query.getQueryId());
         queryStore.store(query);
         return results;
      } catch (RuntimeException e) {
         query.close();
         throw e;
      }
   }

   /**
    * A missing sortDescending means ascending, and a missing or negative offset or limit becomes
    * 0. Page size starts at 1000. A positive request replaces it for uncapped views and otherwise
    * can only lower it: 5000 gives 1000 normally but 5000 for event summaries, 200 gives 200, and
    * 0 keeps 1000.
    */
   private Query.Definition createQueryDef(QueryDefinition queryDef) {
      Query.Definition result = new Query.Definition();
      result.ctx = ctx;
      result.queryEntityType = queryDef.getQueryEntityType();
      result.filter = queryDef.getFilter();
      result.sortBy = queryDef.getSortBy();
      if (queryDef.getSortDescending() == null) {
         result.sortDescending = false;
      } else {
         result.sortDescending = queryDef.getSortDescending();
      }
      if (queryDef.getStartingOffset() == null || queryDef.getStartingOffset() < 0) {
         result.startingOffset = 0;
      } else {
         result.startingOffset = queryDef.getStartingOffset();
      }
      if (queryDef.getLimit() == null || queryDef.getLimit() < 0) {
         result.limit = 0;
      } else {
         result.limit = queryDef.getLimit();
      }
      // Higher precedence for the page size specified in the request
      int pageSize = 1000;
      Integer requestedSize = queryDef.getMaxPageSize();
      if (requestedSize != null && requestedSize > 0) {
         if (isUncappedMaxPageSize(result.queryEntityType)) {
            pageSize = requestedSize;
         } else {
            pageSize = Math.min(pageSize, requestedSize);
         }
      }
      result.maxPageSize = pageSize;
      return result;
   }

   // Event and audit views may use the requested page size without the default cap.
   private boolean isUncappedMaxPageSize(TypeName queryEntityType) {
      return queryEntityType.equals(VmodlTypeMap.Factory.getTypeMap()
               .getVmodlType(EventDatabase.EventSummaryView.class).getTypeName())
            || queryEntityType.equals(VmodlTypeMap.Factory.getTypeMap()
               .getVmodlType(AuditEvent.AuditEventSummaryView.class).getTypeName())
            || queryEntityType.equals(VmodlTypeMap.Factory.getTypeMap()
               .getVmodlType(AuditEvent.HelpdeskActivityView.class).getTypeName());
   }

}
