// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.query;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface QueryService extends ManagedObject {
   void create(QueryDefinition queryDef, Future<QueryResults> future);

   void getCount(QueryDefinition queryDef, Future<Integer> future);

   void query(QueryDefinition queryDef, Future<QueryResults> future);
}
