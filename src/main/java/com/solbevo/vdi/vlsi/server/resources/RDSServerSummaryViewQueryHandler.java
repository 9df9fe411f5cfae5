/*
 * Serves RDS server summary-view queries on top of the DAL query handler. setup rewrites the
 * caller's filter, applies the privilege filter and requires a message-security public key, then
 * fills a summary-info map in the query context. buildResult turns each matching partial object
 * into a view: it reads the mapped attributes, fills settings, OS version and network labels, and
 * takes farm and desktop names from the map that setup filled. Last, it sets a farm type.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore.DALPartialObject;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.solbevo.vdi.vlsi.binding.vdi.resources.RDSServer.AgentUpgradeInfo;
import com.solbevo.vdi.vlsi.binding.vdi.resources.RDSServer.RDSServerSummaryData;
import com.solbevo.vdi.vlsi.binding.vdi.resources.RDSServer.RDSServerSummaryView;
import com.solbevo.vdi.vlsi.server.entity.RDSServerIdX;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler;
import com.solbevo.vdi.vlsi.server.resources.RDSServerQueryUtil.SummaryInfo;
import com.solbevo.vdi.vlsi.server.vdi.resources.RDSServerUtil.RDSServerSummaryViewUtil;

public class RDSServerSummaryViewQueryHandler extends DALQueryHandler<RDSServerSummaryView> {
    /**
     * One shared instance does two jobs: it describes the view for the superclass and copies
     * attributes into each result in buildResult.
     */
    private final static RDSServerSummaryViewUtil RDSSERVER_SUMMARY_VIEW_UTIL = new RDSServerSummaryViewUtil();     
	
    
    public RDSServerSummaryViewQueryHandler() {
        super(RDSSERVER_SUMMARY_VIEW_UTIL, RDSServerSummaryViewEntityDefinition.RDSSERVER_SUMMARY_DATA_ENTITY);
    }
	
    @Override
    protected void setup(QueryContext ctx) throws NoPossibleResults {
         // needed for transforming filters that contain desktop attributes
        AttrDefn<DesktopId> attrTilteDesktopId = RDSServerSummaryViewEntityDefinition.RDSSERVER_DESKTOP_ID;
        // The walker is given the context and the desktop-id attribute, so filter terms on desktop
        // attributes can be rewritten into terms this entity understands.
        RDSServerFilterWalker filterTransform = new RDSServerFilterWalker(ctx,attrTilteDesktopId);
        AttrFilter filter = filterTransform.transform(ctx.getFilter());
        filter = RDSServerInfoQueryHandler.checkAndApplyPrivilegeFilter(ctx, filter);
        AttrFilter hasMsgSecPubKeyFilter = AttrFilter.NotEquals(RDSServerSummaryViewEntityDefinition.RDSSERVER_MSG_SEC_PUB_KEY, null);
        // When no filter is left after the privilege step, the key check becomes the whole filter.
        // Otherwise it is ANDed in, so a server without a public key is never returned.
        filter = (filter == null) ? hasMsgSecPubKeyFilter : AttrFilter.And(filter, hasMsgSecPubKeyFilter);
   
        ctx.setFilter(filter);
        // This runs once per query, after the final filter is set. buildResult then looks up farm
        // info in the context for each row.
        RDSServerQueryUtil.populateSummaryInfoMap(ctx);
    }

	@Override
	protected RDSServerSummaryView buildResult(QueryContext context, DALPartialObject po) {
		RDSServerSummaryView summaryView = new RDSServerSummaryView();
        // The same id object is used for the view and for the farm membership checks below.
        RDSServerId rdsServerIdX = new RDSServerIdX(po.getObjectId());
        
        summaryView.setId(rdsServerIdX);
    	
        RDSSERVER_SUMMARY_VIEW_UTIL.read(summaryView, RDSServerSummaryViewEntityDefinition.RDSSERVER_SUMMARY_DATA_ENTITY, po);
		// Do not populate AgentUpgradeInfo if AAU feature is not enabled
        if(!CommonConfigCache.getInstance().isAAUFeatureEnabled()) {
			// A fresh AgentUpgradeInfo replaces whatever read copied in, so callers get an empty
			// object rather than stored upgrade details.
			summaryView.agentData.agentUpgradeInfo = new AgentUpgradeInfo();  
        }
		RDSServerManagerUtil.populateRDSServerSettings(summaryView.settings, po);
		RDSServerManagerUtil.populateOSVersion(summaryView.agentData, po);
		RDSServerManagerUtil.populateNetworkLabelData(summaryView, po);
		 
        // summaryData can still be null after read, and the farm fields and farm type below write
        // into it.
        if (summaryView.summaryData == null) {
        	summaryView.summaryData = new RDSServerSummaryData();
        }
        if (null != summaryView.base.farm) {
        	// The lookup is keyed by the farm from base, which read filled from the partial
        	// object.
        	SummaryInfo info = RDSServerQueryUtil.getSummaryInfoFromQueryContext(context,summaryView.base.farm);
        	summaryView.base.desktop = info.desktopId;
        	summaryView.summaryData.farmName = info.farmName;
        	summaryView.summaryData.desktopName = info.desktopName;
        }
        
        // The farm type is worked out from RDSServerManagerUtil, not from base.farm. A server in
        // no farm gives NONE, one in an automated farm gives AUTOMATED, and any other farm gives
        // MANUAL.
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
