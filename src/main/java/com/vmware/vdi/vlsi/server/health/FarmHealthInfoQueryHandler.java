/*
 * Answers farm-health queries by iterating farm objects from the local LDAP store, narrowed to RDS
 * farms by a shared filter. Each row is turned into a FarmHealthInfo carrying id, name and type,
 * and a FarmHealthManager fills in the health details. setup creates that manager once per query
 * and stores it in the query context. buildResult fetches it from there, so setup has to run
 * before any result is built.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.binding.vdi.health.FarmHealth;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.resources.FarmEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.FarmSummaryViewQueryHandler;
import com.vmware.vdi.vlsi.server.vdi.health.FarmHealthUtil;

public class FarmHealthInfoQueryHandler extends DALQueryHandler<FarmHealth.FarmHealthInfo> {
   private static final FarmHealthUtil.FarmHealthInfoUtil FARM_INFO_UTIL = new FarmHealthUtil.FarmHealthInfoUtil();
   /**
    * Key under which the per-query manager is stored; it is static so setup and buildResult share
    * the same key.
    */
   private static final ViewAPIContext.Key<FarmHealthManager> FARM_HEALTH_MANAGER_KEY = new ViewAPIContext.Key<>();

   public FarmHealthInfoQueryHandler() {
      // The utility is cast to ServerUtil to fit the superclass constructor; rows come from
      // FARM_LDAP_DEF.
      super((ServerUtil) FARM_INFO_UTIL, FarmHealthEntityDefinition.FARM_LDAP_DEF);
   }

   @Override
   protected void setup(QueryContext ctx) throws NoPossibleResults {
      // One manager serves every row of the query instead of being rebuilt for each farm.
      FarmHealthManager farmHealthManager = new FarmHealthManager(ctx);
      ctx.setQueryObject(FARM_HEALTH_MANAGER_KEY, farmHealthManager);
      AttrFilter filter = FarmSummaryViewQueryHandler.applyRDSFarmFilter(ctx);
      ctx.setFilter(filter);
   }
   
   @Override
   protected FarmHealth.FarmHealthInfo buildResult(QueryContext context, DALObjectStore.DALPartialObject ldapPO) {
      // The farm id is taken from the LDAP object id of the row.
      FarmIdX farmIdX = new FarmIdX(ldapPO.getObjectId());      
      FarmHealth.FarmHealthInfo farmHealthInfo = new FarmHealth.FarmHealthInfo();
      farmHealthInfo.setId(farmIdX);      
      farmHealthInfo.setName(ldapPO.get(FarmEntityDefinition.FARMINFO_NAME));
      farmHealthInfo.setType(ldapPO.get(FarmEntityDefinition.FARMINFO_TYPE));
      FarmHealthManager farmHealthManager = context.getQueryObject(FARM_HEALTH_MANAGER_KEY);
      // Relies on setup having stored the manager; without it, this lookup would return nothing to
      // call.
      farmHealthManager.populateHealthInfo(farmHealthInfo, farmIdX, ldapPO);
      return farmHealthInfo;
   }

}
