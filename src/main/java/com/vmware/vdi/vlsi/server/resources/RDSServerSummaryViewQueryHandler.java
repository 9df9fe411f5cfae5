/*
 * Answers queries for RDS server summary views built from data-layer objects. setup rewrites the
 * caller's filter through RDSServerFilterWalker, keyed on the desktop id attribute, and restricts
 * it with a privilege filter. It then preloads per-farm summary info into the query context.
 * buildResult turns each partial object into a summary view: it reads the mapped attributes,
 * clears upgrade info when that feature is off, and adds settings, OS version and network labels.
 * It then copies farm and desktop names from the preloaded info and tags the farm type.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.ldapcontextpool.CommonConfigCache;
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.binding.vdi.resources.RDSServer;
import com.vmware.vdi.vlsi.server.entity.RDSServerIdX;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.vdi.resources.RDSServerUtil;

public class RDSServerSummaryViewQueryHandler
extends DALQueryHandler<RDSServer.RDSServerSummaryView> {

   /**
    * One util instance serves both the superclass constructor and the read in buildResult, so both
    * work from the same attribute mapping.
    */
   private final static RDSServerUtil.RDSServerSummaryViewUtil RDSSERVER_SUMMARY_VIEW_UTIL = 
                                 new RDSServerUtil.RDSServerSummaryViewUtil();

   public RDSServerSummaryViewQueryHandler() {
      super(RDSSERVER_SUMMARY_VIEW_UTIL,
            RDSServerSummaryViewEntityDefinition.RDSSERVER_SUMMARY_DATA_ENTITY);
   }

   @Override
   protected void setup(QueryContext ctx)
         throws NoPossibleResults {
      RDSServerFilterWalker filterTransform = 
            new RDSServerFilterWalker(ctx, RDSServerSummaryViewEntityDefinition.RDSSERVER_DESKTOP_ID);
     
      AttrFilter filter = filterTransform.transform(ctx.getFilter());
      // The privilege restriction is layered onto the already transformed filter, and the combined
      // result replaces the context filter used by the query.
      filter = RDSServerInfoQueryHandler.checkAndApplyPrivilegeFilter(ctx, filter);
      ctx.setFilter(filter);
      // Fills the context map that buildResult later reads through getSummaryInfoFromQueryContext,
      // so this must run on the same context before results are built.
      RDSServerQueryUtil.populateSummaryInfoMap(ctx);
   }

   @Override
   protected RDSServer.RDSServerSummaryView buildResult(QueryContext context,
         DALObjectStore.DALPartialObject po) {
      RDSServer.RDSServerSummaryView summaryView = new RDSServer.RDSServerSummaryView();
      RDSServerId rdsServerIdX = new RDSServerIdX(po.getObjectId());
      summaryView.setId(rdsServerIdX);
      RDSSERVER_SUMMARY_VIEW_UTIL.read(summaryView,
                RDSServerSummaryViewEntityDefinition.RDSSERVER_SUMMARY_DATA_ENTITY, po);

      /*
       * Reset the AgentUpgradeInfo to an empty one if the feature is disabled
       */
      if (!CommonConfigCache.getInstance().isAAUFeatureEnabled()) {
        // Replaced with an empty instance rather than null, so callers reading agentUpgradeInfo
        // still get an object when the feature is disabled.
        summaryView.agentData.agentUpgradeInfo = new RDSServer.AgentUpgradeInfo();
      }

      RDSServerManagerUtil.populateRDSServerSettings(summaryView.settings, po);
      RDSServerManagerUtil.populateOSVersion(summaryView.agentData, po);
      RDSServerManagerUtil .populateNetworkLabelData(summaryView, po);

      // read may leave summaryData unset; creating it here keeps the name assignments and
      // setFarmType below from dereferencing null.
      if (summaryView.summaryData == null) {
         summaryView.summaryData = new RDSServer.RDSServerSummaryData();
      }

      // Servers with no farm keep the desktop, farm name and desktop name exactly as read.
      if (null != summaryView.base.farm) {
         RDSServerQueryUtil.SummaryInfo info = RDSServerQueryUtil.getSummaryInfoFromQueryContext(
               context, summaryView.base.farm);
         summaryView.base.desktop = info.desktopId;
         summaryView.summaryData.farmName = info.farmName;
         summaryView.summaryData.desktopName = info.desktopName;
      }
      // The farm type comes from the server id, not from base.farm: a server outside any farm
      // gives "NONE", and one in a non-automated farm gives "MANUAL".
      String farmType = "NONE";
      if (RDSServerManagerUtil.isRDSServerPartOfFarm(rdsServerIdX)) {
         if (RDSServerManagerUtil.isRDSServerPartOfAutomatedFarm(rdsServerIdX)) {
            farmType = "AUTOMATED";
         } else {
            farmType = "MANUAL";
         }
      }
      summaryView.getSummaryData().setFarmType(farmType);
      return summaryView;
   }
}
