/*
 * Answers RDS server state-view queries through the generic DAL query handler. setup rewrites the
 * incoming filter, narrows it by the caller's privileges and preloads summary info into the query
 * context. buildResult then converts each partial object and uses that preloaded info, looked up
 * by farm, to set the desktop, so setup must run first for a context.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.vlsi.binding.vdi.resources.RDSServer;
import com.solbevo.vdi.vlsi.server.ServerUtil;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler;
import com.solbevo.vdi.vlsi.server.vdi.resources.RDSServerUtil;

public class RDSServerStateViewQueryHandler extends DALQueryHandler<RDSServer.RDSServerStateView> {
    private static final RDSServerUtil.RDSServerStateViewUtil RDSSERVER_STATE_VIEW_UTIL =
            new RDSServerUtil.RDSServerStateViewUtil();
    public RDSServerStateViewQueryHandler() {
        super((ServerUtil) RDSSERVER_STATE_VIEW_UTIL, RDSServerStateViewEntityDefinition.RDSSERVER_STATE_VIEW_ENTITY);
    }
    @Override
    protected void setup(DALQueryHandler.QueryContext ctx) throws DALQueryHandler.NoPossibleResults {
        // The walker is given the fake desktop attribute so that it can rewrite filter terms that
        // name the desktop.
        RDSServerFilterWalker filterTransform = new RDSServerFilterWalker(ctx,
                RDSServerStateViewEntityDefinition.RDSSERVER_STATE_VIEW_DESKTOP_ID);
        AttrFilter filter = filterTransform.transform(ctx.getFilter());
        filter = RDSServerInfoQueryHandler.checkAndApplyPrivilegeFilter(ctx, filter);
        ctx.setFilter(filter);
        // Fills the per-context summary map that buildResult reads.
        RDSServerQueryUtil.populateSummaryInfoMap(ctx);
    }
    @Override
   protected RDSServer.RDSServerStateView buildResult(final DALQueryHandler.QueryContext context, final DALObjectStore.DALPartialObject po) {
        RDSServer.RDSServerStateView ret = RDSServerManager.populateStateView(po);
        // A server without a farm skips the lookup and keeps a null desktop.
        if (ret.farm != null) {
            RDSServerQueryUtil.SummaryInfo info = RDSServerQueryUtil.getSummaryInfoFromQueryContext(context, ret.farm);
            ret.desktop = info.desktopId;
        }
        return ret;
    }
}
