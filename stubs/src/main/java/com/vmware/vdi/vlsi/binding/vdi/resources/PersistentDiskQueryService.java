// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.query.QueryResults;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Runs one query from a QuerySpec and delivers its QueryResults through a Future.
 */
public interface PersistentDiskQueryService extends ManagedObject {
   void queryWithSpec(QuerySpec spec, Future<QueryResults> result);

   public static class QuerySpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;
   }
}
