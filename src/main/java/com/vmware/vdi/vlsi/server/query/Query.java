/*
 * Defines a query as a closeable object with an ID that yields results chunk by chunk through
 * getNext. Two plain holders go with it: Definition carries the normalized request parameters and
 * caller context, and Results carries one chunk with its offset and an optional remaining count.
 */
package com.vmware.vdi.vlsi.server.query;

import com.vmware.vdi.vlsi.binding.vdi.query.QueryFilter;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.QueryIdX;
import com.vmware.vim.binding.vmodl.TypeName;

import java.util.List;

/**
 * Abstraction of a query.
 */
public interface Query extends AutoCloseable {
   /**
    * Fields of a query definition.
    */
   public static class Definition {
      public ViewAPIContext ctx;
      public TypeName queryEntityType;
      public QueryFilter.Filter filter;
      public String sortBy;
      public boolean sortDescending;
      public int startingOffset;
      public int limit;
      /**
       * QueryManager.createQueryDef sets this to 1000 unless the request gives a positive size,
       * which is capped at 1000 except for event and audit views.
       */
      public int maxPageSize;
   }


   /**
    * Fields of query result.
    */
   public static class Results {
      public int startingOffset;
      public Integer remainingCount;
      public List<Object> results;
   }

   /**
    * @return the ID of this query.
    */
   public QueryIdX getQueryId();

   /**
    * @return the next chunk of query results for this query.
    */
   public Results getNext();

   /**
    * Close this query.
    */
   @Override
   public void close();
}
