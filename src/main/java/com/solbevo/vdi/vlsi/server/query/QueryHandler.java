package com.solbevo.vdi.vlsi.server.query;

import com.vmware.vim.vmomi.core.types.VmodlType;

/**
 * Metadata about a query type.
 */
public interface QueryHandler {

    /**
     * Return the query entity's vmodlType.
     */
    VmodlType getQueryEntityType();

    /**
     * Each method receives a Definition already normalized by QueryManager.createQueryDef.
     */
    int getCount(Query.Definition queryDef);

    Query.Results query(Query.Definition queryDef);

    /**
     * The returned Query is stored by QueryManager, or closed if fetching or storing its first
     * page fails.
     */
    Query createQuery(Query.Definition queryDef);

    /**
     * Returns the Java class which is queried.
     */
    Class<?> getQueryObjectClass();
}
