// Stand-in for the VLSI bindings' data type (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.query;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.TypeName;

public class QueryDefinition extends DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public QueryFilter.Filter filter;
   public Integer limit;
   public Integer maxPageSize;
   public TypeName queryEntityType;
   public String sortBy;
   public Boolean sortDescending;
   public Integer startingOffset;

   public QueryDefinition() {
   }

   public QueryDefinition(TypeName queryEntityType, QueryFilter.Filter filter, String sortBy, Boolean sortDescending, Integer startingOffset, Integer limit, Integer maxPageSize) {
      this.queryEntityType = queryEntityType;
      this.filter = filter;
      this.sortBy = sortBy;
      this.sortDescending = sortDescending;
      this.startingOffset = startingOffset;
      this.limit = limit;
      this.maxPageSize = maxPageSize;
   }

   public QueryFilter.Filter getFilter() {
      return filter;
   }

   public void setFilter(QueryFilter.Filter filter) {
      this.filter = filter;
   }

   public Integer getLimit() {
      return limit;
   }

   public Integer getMaxPageSize() {
      return maxPageSize;
   }

   public void setMaxPageSize(Integer maxPageSize) {
      this.maxPageSize = maxPageSize;
   }

   public TypeName getQueryEntityType() {
      return queryEntityType;
   }

   public void setQueryEntityType(TypeName queryEntityType) {
      this.queryEntityType = queryEntityType;
   }

   public String getSortBy() {
      return sortBy;
   }

   public Boolean getSortDescending() {
      return sortDescending;
   }

   public Integer getStartingOffset() {
      return startingOffset;
   }
}
