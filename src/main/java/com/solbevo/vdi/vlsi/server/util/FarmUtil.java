package com.solbevo.vdi.vlsi.server.util;

import com.solbevo.vdi.vlsi.binding.vdi.health.FarmHealth;
import com.solbevo.vdi.vlsi.binding.vdi.query.QueryDefinition;
import com.solbevo.vdi.vlsi.binding.vdi.query.QueryResults;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.query.QueryManager;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Arrays;
import java.util.List;

public class FarmUtil {

    // cached after the first successful query on this instance
    private List<FarmHealth.FarmHealthInfo> farmHealthInfoList = null;

    /**
     * Method that queries the db once to capture the farm
     * health state of a farm.
     * @return List<FarmHealthInfo> of the farm health info
     */
    public List<FarmHealth.FarmHealthInfo> getFarmHealth() {

        // Only a non-empty result is cached. When the query returns nothing, this method returns
        // null and queries again on the next call.
        if (farmHealthInfoList != null) {
            return farmHealthInfoList;
        }

        QueryManager queryManager = new QueryManager(ViewAPIContext.get());
        QueryDefinition queryDfn = new QueryDefinition();
        TypeName queryEntityType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(FarmHealth.FarmHealthInfo.class).getTypeName();
        queryDfn.setQueryEntityType(queryEntityType);
        QueryResults queryResults = queryManager.query(queryDfn);
        if (queryResults.results != null && queryResults.results.length > 0) {
            // copyOf with the array class turns the untyped results into FarmHealthInfo[],
            // throwing ArrayStoreException if any element has another type. The fixed-size list is
            // shared by every later caller on this instance.
            this.farmHealthInfoList = Arrays.asList(Arrays.copyOf(queryResults.results, queryResults.results.length, FarmHealth.FarmHealthInfo[].class));
        }
        return farmHealthInfoList;
    }

}
