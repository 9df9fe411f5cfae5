/*
 * Fetches farm health records through a query on the farm health entity type and keeps them on the
 * instance, so later calls on the same object return the stored list without querying again.
 */
package com.vmware.vdi.vlsi.server.util;

import com.vmware.vdi.vlsi.binding.vdi.health.FarmHealth;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryDefinition;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryResults;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.query.QueryManager;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Arrays;
import java.util.List;

/**
 * @brief farm health util to get farm health info
 * 
 */
public class FarmUtil {
   /**
    * Stays null until a query returns at least one record; a null or empty result leaves it null.
    */
   private List<FarmHealth.FarmHealthInfo> farmHealthInfoList = null;

   /**
    * @brief get farm health info list
    * 
    * @return Farm health info
    */
   public List<FarmHealth.FarmHealthInfo> getFarmHealth() {

      if (this.farmHealthInfoList != null) {
         return this.farmHealthInfoList;
      }

      QueryManager queryManager = new QueryManager(ViewAPIContext.get());
      QueryDefinition queryDfn = new QueryDefinition();
      TypeName queryEntityType = VmodlTypeMap.Factory.getTypeMap()
         .getVmodlType(FarmHealth.FarmHealthInfo.class).getTypeName();
      queryDfn.setQueryEntityType(queryEntityType);

      QueryResults queryResults = queryManager.query(queryDfn);

      // With no records, null is returned and the next call queries again. Arrays.copyOf with the
      // target array class turns the generic results array into a typed FarmHealthInfo array,
      // which Arrays.asList wraps as a fixed-size list.
      if (queryResults.results != null && queryResults.results.length > 0) {
         this.farmHealthInfoList = Arrays.asList(Arrays.copyOf(
            queryResults.results,
            queryResults.results.length,
            FarmHealth.FarmHealthInfo[].class));
      }
      return this.farmHealthInfoList;
   }
}
