/*
 * Adapts ADUserOrGroupQuery to the QueryHandler contract: getCount and query each build a full
 * query, read once from it and close it, while createQuery hands back an open query that the
 * caller pages through.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.server.query.Query;
import com.vmware.vdi.vlsi.server.query.QueryHandler;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

/**
 * Support types, functions required by queries against ADUserOrGroupSummaryViews.
 */
public class ADUserOrGroupQueryHandler implements QueryHandler
{
   @Override
   public VmodlType getQueryEntityType()
   {
      return VmodlTypeMap.Factory.getTypeMap().getVmodlType(ADUserOrGroup.ADUserOrGroupSummaryView.class);
   }

   @Override
   public int getCount(final Query.Definition pQueryDef)
   {
      // Building the query runs the whole directory search, and the count is the result size
      // capped by the limit; for example, 350 hits with limit 100 gives 100.
      ADUserOrGroupQuery query = new ADUserOrGroupQuery(pQueryDef);
      int result =  query.getRemainingCount();
      query.close();
      return result;
   }

   @Override
   public Query.Results query(final Query.Definition pQueryDef)
   {
      // Only the first page, at most maxPageSize entries, is returned.
      ADUserOrGroupQuery query = new ADUserOrGroupQuery(pQueryDef);
      Query.Results results = query.getNext();
      query.close();
      return results;
   }

   @Override
   public Query createQuery(final Query.Definition pQueryDef)
   {
      return new ADUserOrGroupQuery(pQueryDef);
   }
   
   @Override
   public Class<ADUserOrGroup.ADUserOrGroupSummaryView> getQueryObjectClass()
   {
      return ADUserOrGroup.ADUserOrGroupSummaryView.class;
   }
}
