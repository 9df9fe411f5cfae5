/*
 * Answers RDS server info queries through the DAL query framework. setup runs first: it rewrites
 * desktop-id filters into farm-DN filters, narrows the filter by the caller's privileges, stores
 * the result back into the context, then loads the farm summary, image stream and image tag maps
 * into the query context. buildResult then turns each matching partial object into an
 * RDSServerInfo and reads the summary map to fill in the farm's desktop. That shared context state
 * means setup must complete before any result is built.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.binding.vdi.resources.RDSServer;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.entity.RDSServerIdX;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vdi.resources.RDSServerUtil;

import java.util.Arrays;

public class RDSServerInfoQueryHandler extends DALQueryHandler<RDSServer.RDSServerInfo> {

   /**
    * One static helper instance serves two roles: it is handed to the superclass as its
    * ServerUtil, and buildResult uses it to copy attributes.
    */
   private static final RDSServerUtil.RDSServerInfoUtil RDSSERVER_INFO_UTIL = new RDSServerUtil.RDSServerInfoUtil();

   public RDSServerInfoQueryHandler() {
      super((ServerUtil) RDSSERVER_INFO_UTIL, RDSServerInfoEntityDefinition.RDSSERVER_INFO_ENTITY);
   }

   @Override
   protected void setup(QueryContext ctx) throws NoPossibleResults {
      // Map any DesktopIdFilter to FarmCNFilter.
      RDSServerFilterWalker filterTransform = new RDSServerFilterWalker(ctx, RDSServerInfoEntityDefinition.RDSSERVER_DESKTOP_ID);
      // The walker may throw NoPossibleResults here, which propagates out of setup.
      AttrFilter filter = filterTransform.transform(ctx.getFilter());
      // Optionally apply privlege filter.
      filter = checkAndApplyPrivilegeFilter(ctx, filter);
      // The rewritten and privilege-narrowed filter replaces the original, so the store query sees
      // only the combined form.
      ctx.setFilter(filter);

      // Load views and populate in query context.
      RDSServerQueryUtil.populateSummaryInfoMap(ctx);
      // These lookup maps are loaded once per query rather than once per result object.
      RDSServerQueryUtil.popolateStreamInfoMap(ctx);
      RDSServerQueryUtil.populateTagInfoMap(ctx);
   }

   public static AttrFilter checkAndApplyPrivilegeFilter(QueryContext ctx, AttrFilter filter) {
      // Holders of the global config view privilege get the filter unchanged, including servers
      // that belong to no farm.
      if (PermissionUtil.checkPrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW)) {
         return filter;
      }

      // Either desktop view or pool view on a folder qualifies, matched against the server's admin
      // folder DN.
      AttrFilter folderPrivilegeCheckFilter =
         PermissionUtil.addAtLeastOneFolderPrivilegeToFilter(ctx,
                                                             Arrays.asList(AdminPrivilege.DESKTOP_VIEW, AdminPrivilege.POOL_VIEW),
                                                             RDSServerInfoEntityDefinition.RDSSERVER_ADMIN_FOLDER_DN,
                                                             filter,
                                                             "Insufficient permission to query RDSServers");

      // Without a folder privilege filter, only servers in a farm are matched.
      if (folderPrivilegeCheckFilter == null) {
         return AttrFilter.NotEquals(RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN, null);
      }

      // Match servers in a farm that also pass the folder privilege filter.
      return AttrFilter.And(AttrFilter.NotEquals(RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN, null), folderPrivilegeCheckFilter);
   }

   @Override
   protected RDSServer.RDSServerInfo buildResult(QueryContext context, DALObjectStore.DALPartialObject po) {
      RDSServer.RDSServerInfo serverInfo = new RDSServer.RDSServerInfo();

      // The result id is taken from the store object id, not from any attribute.
      serverInfo.setId(new RDSServerIdX(po.getObjectId()));
      // Plain attributes are copied first, because the later steps fill settings, agent data and
      // other sub-objects of the same result.
      RDSSERVER_INFO_UTIL.read(serverInfo, RDSServerInfoEntityDefinition.RDSSERVER_INFO_ENTITY, po);
      RDSServerManagerUtil.populateImageManagementData(po, serverInfo, context);
      RDSServerManagerUtil.populateRDSServerSettings(serverInfo.settings, po);
      RDSServerManagerUtil.populateOSVersion(serverInfo.agentData, po);
      RDSServerManagerUtil.populateMaintenanceData(context, serverInfo);
      RDSServerManagerUtil.populateNetworkLabelData(serverInfo,po);

      /*
       * Populate the farm's RDS desktop from the summary map
       * stored in the query context.
       */
      if(null != serverInfo.base.farm) {
         RDSServerQueryUtil.SummaryInfo info =
            RDSServerQueryUtil.getSummaryInfoFromQueryContext(context, serverInfo.base.farm);
         serverInfo.base.desktop = info.desktopId;
      }
      return serverInfo;
   }
}
