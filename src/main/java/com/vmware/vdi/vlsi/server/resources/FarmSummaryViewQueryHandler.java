/*
 * Turns each partial farm object from a DAL query into a FarmSummaryView. The constructor
 * configures the parent FarmQueryHandler with the summary-view util and the read, name and
 * desktop-id entity definitions. buildResult adds the farm's RDS desktop, when one is found, and
 * delegates the rest to FarmRetrievalManager.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.vdi.resources.FarmUtil;

/**
 * Query handler for getting farm summary view
 */
public class FarmSummaryViewQueryHandler extends FarmQueryHandler<Farm.FarmSummaryView> {

    /**
     * One static instance is shared by every handler; it is cast to ServerUtil when passed to the
     * parent constructor.
     */
    private static final FarmUtil.FarmSummaryViewUtil FARM_SUMMARY_VIEW_UTIL = new FarmUtil.FarmSummaryViewUtil();

    public FarmSummaryViewQueryHandler() {
        super((ServerUtil) FARM_SUMMARY_VIEW_UTIL, FarmEntityDefinition.FARM_SV_ENTITY_READ, FarmEntityDefinition.FARM_SV_NAME, FarmEntityDefinition.FARM_SV_DESKTOP_ID);
    }

    @Override
    protected Farm.FarmSummaryView buildResult(DALQueryHandler.QueryContext context, DALObjectStore.DALPartialObject po) {
        DesktopIdX desktopId = null;
        String desktopDisplayName = null;
        // A null result leaves both desktop fields null, so the summary is still built, just
        // without desktop details.
        RDSDesktopInfo desktopInfo = getRDSDesktopInfo(context, po.getObjectId());
        if (desktopInfo != null) {
            desktopId = desktopInfo.desktopId;
            desktopDisplayName = desktopInfo.desktopDisplayName;
        }
        // A new manager is built from the query context for every row, so no retrieval state
        // carries over between results.
        FarmRetrievalManager farmRetrievalManager = new FarmRetrievalManager(context);
        return farmRetrievalManager.buildSummaryViewResult(po, desktopId, desktopDisplayName);
    }
}
