/*
 * Runs the farm health query over LDAP farm objects, limited to RDS farms. setup runs once per
 * query: it stores one FarmHealthManager in the query context and sets the RDS farm filter.
 * buildResult then runs for each matching LDAP object, fills the id, name and type, and passes the
 * rest to that shared manager. buildResult depends on setup having stored the manager under
 * FARM_HEALTH_MANAGER_KEY.
 */
package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.vlsi.binding.vdi.health.FarmHealth;
import com.solbevo.vdi.vlsi.server.ServerUtil;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.FarmIdX;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler;
import com.solbevo.vdi.vlsi.server.resources.FarmEntityDefinition;
import com.solbevo.vdi.vlsi.server.resources.FarmSummaryViewQueryHandler;
import com.solbevo.vdi.vlsi.server.vdi.health.FarmHealthUtil;

public class FarmHealthInfoQueryHandler extends DALQueryHandler<FarmHealth.FarmHealthInfo> {
   private static final FarmHealthUtil.FarmHealthInfoUtil FARM_INFO_UTIL = new FarmHealthUtil.FarmHealthInfoUtil();
   /**
    * Key under which setup stores the per-query manager for buildResult to fetch.
    */
   private static final ViewAPIContext.Key<FarmHealthManager> FARM_HEALTH_MANAGER_KEY = new ViewAPIContext.Key();

   public FarmHealthInfoQueryHandler() {
      super((ServerUtil)FARM_INFO_UTIL, FarmHealthEntityDefinition.FARM_LDAP_DEF);
   }

   protected void setup(QueryContext ctx) throws NoPossibleResults {
      FarmHealthManager farmHealthManager = new FarmHealthManager(ctx);
      ctx.setQueryObject(FARM_HEALTH_MANAGER_KEY, farmHealthManager);
      // The filter comes from FarmSummaryViewQueryHandler, so both handlers limit results to the
      // same RDS farms.
      AttrFilter filter = FarmSummaryViewQueryHandler.applyRDSFarmFilter(ctx);
      ctx.setFilter(filter);
   }

   protected FarmHealth.FarmHealthInfo buildResult(QueryContext context, DALObjectStore.DALPartialObject ldapPO) {
      // The farm id wraps the LDAP object id, so results can be matched back to the farm entry.
      FarmIdX farmIdX = new FarmIdX(ldapPO.getObjectId());
      FarmHealth.FarmHealthInfo farmHealthInfo = new FarmHealth.FarmHealthInfo();
      farmHealthInfo.setId(farmIdX);
      farmHealthInfo.setName((String)ldapPO.get(FarmEntityDefinition.FARMINFO_NAME));
      farmHealthInfo.setType((String)ldapPO.get(FarmEntityDefinition.FARMINFO_TYPE));
      // The same manager instance serves every row of one query, since setup creates it only once.
      FarmHealthManager farmHealthManager = (FarmHealthManager)context.getQueryObject(FARM_HEALTH_MANAGER_KEY);
      farmHealthManager.populateHealthInfo(farmHealthInfo, farmIdX, ldapPO);
      return farmHealthInfo;
   }
}
