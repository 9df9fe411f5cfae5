package com.vmware.vdi.vlsi.server.query;

import com.vmware.vim.vmomi.core.types.VmodlType;

/**
 * A query handler. This must be registered to a QueryServer.
 */
public interface QueryHandler {
   /**
    * @return the type that the QueryHandler supports.
    */
   public VmodlType getQueryEntityType();

   /**
    * @return class of an object to be queried.
    */
   public Class<?> getQueryObjectClass();

   /**
    * Get the number of objects in the query result.
    *
    * @param queryDef the query definition.
    * @return the number of objects in the query result.
    */
   public int getCount(Query.Definition queryDef);

   /**
    * Query.
    *
    * @param queryDef the query definition.
    * @return the query results.
    */
   public Query.Results query(Query.Definition queryDef);

   /**
    * Create a query. The returned query will be stored in a store for further continuation and close.
    *
    * @param queryDef the query definition.
    * @return the created query.
    */
   public Query createQuery(Query.Definition queryDef);
}
