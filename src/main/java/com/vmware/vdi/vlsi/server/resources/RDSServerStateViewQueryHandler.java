/*
 * Answers RDS server state view queries over the combined state view entity. setup rewrites the
 * caller's filter and fills per-farm summary data in the query context. buildResult then turns
 * each matched partial object into a state view and sets its desktop from that data.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.binding.vdi.resources.RDSServer;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.vdi.resources.RDSServerUtil;

public class RDSServerStateViewQueryHandler extends DALQueryHandler<RDSServer.RDSServerStateView> {

   private static final RDSServerUtil.RDSServerStateViewUtil RDSSERVER_STATE_VIEW_UTIL =
      new RDSServerUtil.RDSServerStateViewUtil();

   public RDSServerStateViewQueryHandler() {
      super((ServerUtil) RDSSERVER_STATE_VIEW_UTIL, RDSServerStateViewEntityDefinition.RDSSERVER_STATE_VIEW_ENTITY);
   }

   /**
    * Order matters: the walker first turns the filter, including the desktop id placeholder, into
    * a DAL filter, the privilege filter is then applied to that result, and the summary map must
    * be filled here because buildResult reads it for each row.
    */
   @Override
   protected void setup(DALQueryHandler.QueryContext ctx) throws DALQueryHandler.NoPossibleResults {
      // transform the attribute filter to a DAL filter by
      // applying a filter walker
      RDSServerFilterWalker filterTransform = new RDSServerFilterWalker(ctx, RDSServerStateViewEntityDefinition.RDSSERVER_STATE_VIEW_DESKTOP_ID);
      AttrFilter filter = filterTransform.transform(ctx.getFilter());
      // apply any privilege based filter on the returning results
      filter = RDSServerInfoQueryHandler.checkAndApplyPrivilegeFilter(ctx, filter);
      ctx.setFilter(filter);
      RDSServerQueryUtil.populateSummaryInfoMap(ctx);
   }

   @Override
   protected RDSServer.RDSServerStateView buildResult(DALQueryHandler.QueryContext context, DALObjectStore.DALPartialObject po) {
      RDSServer.RDSServerStateView ret = RDSServerManager.populateStateView(po);
      // A server with no farm keeps a null desktop, because the summary lookup is keyed by farm.
      if (ret.farm != null) {
         RDSServerQueryUtil.SummaryInfo info = RDSServerQueryUtil.getSummaryInfoFromQueryContext(context, ret.farm);
         ret.desktop = info.desktopId;
      }
      return ret;
   }

}
