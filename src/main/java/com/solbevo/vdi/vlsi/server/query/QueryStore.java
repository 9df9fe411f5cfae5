/*
 * Holds open paged queries by id, at most MAX_QUERIES at once, in a TimeoutMap built with
 * TIMEOUT_MINUTES.
 */
package com.solbevo.vdi.vlsi.server.query;

import com.solbevo.vdi.vlsi.server.entity.QueryIdX;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.TimeoutMap;

/**
 * A simple class to allow for the storage and retrieval of query objects
 */
public class QueryStore implements AutoCloseable {

    protected static final int MAX_QUERIES = 5;
    private static final int TIMEOUT_MINUTES = 10;

    private TimeoutMap<QueryIdX, Query> storage = TimeoutMap.create(TIMEOUT_MINUTES, false);

    public void checkQuota() {
        // Reads the size without the lock, so this is only an early check; store repeats it inside
        // the lock. With five queries held, a sixth is refused.
        if (storage.size() >= MAX_QUERIES) {
            throw FaultUtil.createInvalidState("Creating a new query would exceed the limit of open queries allowed");
        }
    }

    public void store(Query query) {
        synchronized(storage) {
            checkQuota();
            QueryIdX queryId = query.getQueryId();
            // A repeated id is an internal error, so it is raised as IllegalStateException rather
            // than as a client fault.
            if (storage.containsKey(queryId)) {
                throw new IllegalStateException("Duplicate QueryID: " + queryId.getId());
            }
            storage.put(queryId, query);
        }
    }

    public Query get(QueryIdX queryId) {
        Query result = storage.get(queryId);
        if (result == null) {
            // An id that is not in the map becomes an entity-not-found fault.
            throw FaultUtil.createEntityNotFound(queryId, "QueryID not found: %s", queryId.getId());
        }
        return result;
    }

    public void delete(QueryIdX queryId) {
        storage.remove(queryId);
    }

    @Override
    public void close() {
        storage.close();
    }
}
