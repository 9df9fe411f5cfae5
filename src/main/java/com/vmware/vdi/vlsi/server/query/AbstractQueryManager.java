/*
 * Keeps each session's queries and serves pages from them. The constructor fetches a QueryStore
 * from the ViewAPIContext session, creating it through the factory on first use, so every manager
 * built for the same session shares one store. getNext looks a stored query up by ID and turns its
 * next page into a QueryResults. delete, deleteByIds and deleteAll remove one, several or all of
 * the session's queries.
 */
package com.vmware.vdi.vlsi.server.query;

import com.vmware.vdi.vlsi.binding.vdi.entity.QueryId;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryResults;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.QueryIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

public class AbstractQueryManager {
   /**
    * Static key, so every manager instance looks up the same session slot and reaches the same
    * QueryStore.
    */
   private static final ViewAPIContext.Key<QueryStore> QUERY_STORE_KEY = new ViewAPIContext.Key<>();
   private static final ViewAPIContext.Factory<QueryStore> QUERY_STORE_FACTORY = new ViewAPIContext.Factory<QueryStore>() {
      @Override
      public QueryStore create() {
         return new QueryStore();
      }
   };

   protected final QueryStore queryStore;

   public AbstractQueryManager(final ViewAPIContext ctx) {
      // The session lookup creates the store through the factory only when none exists yet, and
      // the result is cast back to QueryStore.
      queryStore = (QueryStore) ctx.getSessionObject(QUERY_STORE_KEY, QUERY_STORE_FACTORY);
   }

   public final QueryResults getNext(QueryId queryId) {
      // The wire QueryId is wrapped in QueryIdX to serve as the store's lookup key.
      Query query = queryStore.get(new QueryIdX(queryId));
      Query.Results res = query.getNext();
      return createQueryResults(res, queryId);
   }

   public final void delete(QueryId queryId) {
      queryStore.delete(new QueryIdX(queryId));
   }

   public final void deleteAll() {
      // Closes the whole store instead of deleting queries one at a time.
      queryStore.close();
   }

   protected static final int MAX_PAGE_SIZE = 1000;
   public final void deleteByIds(QueryId[] queryIds) {
      // The length is checked before any deletion, so six IDs delete nothing and fail with an
      // invalid-query fault, while five or fewer are deleted in order.
      if (queryIds.length > 5) {
         throw FaultUtil.createInvalidQuery("QueryService has a maximum limit of %d Query IDs.", 5);

      }

      for (QueryId queryId : queryIds) {
         queryStore.delete(new QueryIdX(queryId));
      }

   }

   protected final QueryResults createQueryResults(Query.Results res, QueryId queryId) {
      QueryResults results = new QueryResults();
      results.setId(queryId);
      results.setStartingOffset(res.startingOffset);
      results.setRemainingCount(res.remainingCount);
      // When the page has no result list, the results field is left unset, but the offset and
      // remaining count are still copied.
      if (res.results != null) {
         results.setResults(res.results.toArray());
      }
      return results;
   }
}
