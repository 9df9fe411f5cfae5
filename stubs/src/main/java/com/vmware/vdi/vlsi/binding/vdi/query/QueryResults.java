// Stand-in for the VLSI bindings' data type (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.query;

import com.vmware.vdi.vlsi.binding.vdi.entity.QueryId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;

public class QueryResults extends DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public QueryId id;
   public Integer remainingCount;
   public Object[] results;
   public Integer startingOffset;

   public void setId(QueryId id) {
      this.id = id;
   }

   public void setRemainingCount(Integer remainingCount) {
      this.remainingCount = remainingCount;
   }

   public Object[] getResults() {
      return results;
   }

   public void setResults(Object[] results) {
      this.results = results;
   }

   public void setStartingOffset(Integer startingOffset) {
      this.startingOffset = startingOffset;
   }
}
