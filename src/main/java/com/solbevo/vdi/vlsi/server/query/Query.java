/*
 * Defines a server-side query that hands out results page by page through getNext and is released
 * by close. Definition carries the normalized request and Results carries one page.
 */
package com.solbevo.vdi.vlsi.server.query;

import com.solbevo.vdi.vlsi.binding.vdi.query.QueryFilter;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.QueryIdX;
import com.vmware.vim.binding.vmodl.TypeName;

import java.util.List;

/**
 * Represents a Query Object.
 */
public interface Query extends AutoCloseable {

    class Definition {
        public ViewAPIContext ctx;
        public TypeName queryEntityType;
        public QueryFilter.Filter filter;
        public String sortBy;
        public boolean sortDescending;
        public int startingOffset;
        public int limit;
        public int maxPageSize;
    }

    class Results {
        public int startingOffset;
        /**
         * Boxed, so a handler can leave the remaining count unset.
         */
        public Integer remainingCount;
        public List<Object> results;
    }

    QueryIdX getQueryId();

    Results getNext();

    /**
     * Required because AutoClosable has a default throws Exception.
     */
    public void close();
}
