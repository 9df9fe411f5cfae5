/*
 * Answers RDS server info queries over the data access layer. Before rows are read, setup rewrites
 * any desktop-id condition in the caller's filter into a farm DN condition and narrows the filter
 * by the caller's privileges. It also caches farm summaries, image management streams and tags in
 * the query context. buildResult then turns each matching stored object into an RDSServerInfo,
 * reading those cached maps instead of looking up the farm and desktop again for each row.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.vlsi.binding.vdi.resources.RDSServer;
import com.solbevo.vdi.vlsi.server.ServerUtil;
import com.solbevo.vdi.vlsi.server.entity.RDSServerIdX;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.vdi.resources.RDSServerUtil;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class RDSServerInfoQueryHandler extends DALQueryHandler<RDSServer.RDSServerInfo> {

   /**
    * A single instance serves every query: it is handed to the superclass and is also used in
    * buildResult to copy entity attributes onto each result.
    */
   private static final RDSServerUtil.RDSServerInfoUtil RDSSERVER_INFO_UTIL = new RDSServerUtil.RDSServerInfoUtil();

   public RDSServerInfoQueryHandler() {
      super((ServerUtil) RDSSERVER_INFO_UTIL, RDSServerInfoEntityDefinition.RDSSERVER_INFO_ENTITY);
   }

   @Override
   protected void setup(QueryContext ctx) throws NoPossibleResults {
      // The walker turns an equality on the desktop id into an equality on the server's farm DN.
      // It throws NoPossibleResults when the desktop has no farm, which ends the query with an
      // empty result.
      RDSServerFilterWalker filterTransform = new RDSServerFilterWalker(ctx, RDSServerInfoEntityDefinition.RDSSERVER_DESKTOP_ID);
      AttrFilter filter = filterTransform.transform(ctx.getFilter());
      // The privilege restriction is applied after the rewrite, so it wraps the already translated
      // filter.
      filter = checkAndApplyPrivilegeFilter(ctx, filter);
      ctx.setFilter(filter);

      // All three maps must be in the context before buildResult runs, because it reads the
      // summary map for every server that has a farm.
      RDSServerQueryUtil.populateSummaryInfoMap(ctx);
      RDSServerQueryUtil.popolateStreamInfoMap(ctx);
      RDSServerQueryUtil.populateTagInfoMap(ctx);
   }

   /**
    * Admins with global config view get the filter back unchanged. Everyone else is limited to
    * servers whose farm DN is set and, when the helper returns a folder condition, also to servers
    * in folders where they hold desktop or pool view.
    */
   public static AttrFilter checkAndApplyPrivilegeFilter(QueryContext ctx, AttrFilter filter) {
      if (PermissionUtil.checkPrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW)) {
         // user has global config privilege, no filtering needed
         return filter;
      }

      AttrFilter folderPrivilegeCheckFilter = PermissionUtil.addAtLeastOneFolderPrivilegeToFilter(ctx,
                                                                                                  Arrays.asList(AdminPrivilege.DESKTOP_VIEW,
                                                                                                                AdminPrivilege.POOL_VIEW),
                                                                                                  RDSServerInfoEntityDefinition.RDSSERVER_ADMIN_FOLDER_DN, filter,
                                                                                                  "Insufficient permission to query RDSServers");

      if (folderPrivilegeCheckFilter == null) {
         return AttrFilter.NotEquals(RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN, null);
      }

      return AttrFilter.And(
                            AttrFilter.NotEquals(RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN, null),
                            folderPrivilegeCheckFilter);

   }

   @Override
   protected RDSServer.RDSServerInfo buildResult(QueryContext context,
                                                 DALObjectStore.DALPartialObject po) {
      RDSServer.RDSServerInfo serverInfo = new RDSServer.RDSServerInfo();
      serverInfo.setId(new RDSServerIdX(po.getObjectId()));
      RDSSERVER_INFO_UTIL.read(serverInfo, RDSServerInfoEntityDefinition.RDSSERVER_INFO_ENTITY, po);
      RDSServerManagerUtil.populateImageManagementData(po, serverInfo, context);
      RDSServerManagerUtil.populateRDSServerSettings(serverInfo.settings, po);
      RDSServerManagerUtil.populateOSVersion(serverInfo.agentData, po);
      RDSServerManagerUtil.populateMaintenanceData(context, serverInfo);
      RDSServerManagerUtil.populateNetworkLabelData(serverInfo, po);
      
      String baseSnapshotPath = serverInfo.rdsServerMaintenanceData.baseImageSnapshotPath;
      if (baseSnapshotPath != null) {
         // Decodes the stored path as UTF-8 URL encoding, so for example "%20" and "+" both become
         // a space.
         String decodedBaseSnapshotPath= URLDecoder.decode(baseSnapshotPath, StandardCharsets.UTF_8);
         serverInfo.rdsServerMaintenanceData.baseImageSnapshotPath= decodedBaseSnapshotPath;
      }

      if (null != serverInfo.base.farm) {
         // Reads the summary cached in setup rather than querying the farm and its desktop for
         // this row.
         RDSServerQueryUtil.SummaryInfo info = RDSServerQueryUtil.getSummaryInfoFromQueryContext(context, serverInfo.base.farm);
         serverInfo.base.desktop = info.desktopId;
      }
      return serverInfo;
   }
}
