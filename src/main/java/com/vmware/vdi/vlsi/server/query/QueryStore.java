/*
 * Holds open queries by ID in a timeout map created with a ten-minute timeout, at most MAX_QUERIES
 * at a time, so they can be fetched or deleted later. checkQuota can be called alone as an early
 * check. store repeats it inside a lock on the map, together with the duplicate-ID check, so two
 * concurrent store calls cannot both take the last slot.
 */
package com.vmware.vdi.vlsi.server.query;

import com.vmware.vdi.vlsi.server.entity.QueryIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.TimeoutMap;

/**
 * Storage of queries.
 */
public class QueryStore implements AutoCloseable {
   protected static final int MAX_QUERIES = 5;

   private static final int TIMEOUT_MINUTES = 10;

   private TimeoutMap<QueryIdX, Query> storage =
      TimeoutMap.create(TIMEOUT_MINUTES, false);

   public void checkQuota() {
      if (storage.size() >= MAX_QUERIES) {
         throw FaultUtil.createInvalidState(
            "Creating a new query would exceed the limit of open queries allowed");
      }
   }

   /**
    * Stores a query.
    *
    * @param query the query to store
    */
   public void store(Query query) {
      synchronized (storage) {
         checkQuota();
         QueryIdX queryId = query.getQueryId();
         // A repeated ID raises IllegalStateException rather than a query fault and leaves the
         // existing entry in place.
         if (storage.containsKey(queryId)) {
            throw new IllegalStateException("Duplicate QueryID: " + queryId.getId());
         }
         storage.put(queryId, query);
      }
   }

   /**
    * Get the query for a given QueryID.
    *
    * @param queryId the query ID.
    * @return the query corresponding to the given query ID.
    */
   public Query get(QueryIdX queryId) {
      // An ID that was never stored or was already deleted faults with entity-not-found instead of
      // returning null.
      Query result = storage.get(queryId);
      if (result == null) {
         throw FaultUtil.createEntityNotFound(queryId, "QueryID not found: %s", queryId.getId());
      }
      return result;
   }

   /**
    * Delete the specified query.
    *
    * @param queryId the ID of the query to delete
    */
   public void delete(QueryIdX queryId) {
      // Only removes the entry; the removed query's close method is not called here.
      storage.remove(queryId);
   }

   @Override
   public void close() {
      storage.close();
   }
}
