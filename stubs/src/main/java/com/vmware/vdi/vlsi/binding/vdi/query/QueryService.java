// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.query;

import com.vmware.vdi.vlsi.binding.vdi.entity.QueryId;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface QueryService extends ManagedObject {
   void create(QueryDefinition queryDef, Future<QueryResults> future);

   void delete(@name("queryId") QueryId queryId, Future<Void> f);

   void deleteAll(Future<Void> f);

   void deleteByIds(@name("ids") QueryId[] ids, Future<Void> f);

   void getCount(QueryDefinition queryDef, Future<Integer> future);

   void getNext(@name("queryId") QueryId queryId, Future<QueryResults> f);

   void query(QueryDefinition queryDef, Future<QueryResults> future);
}
