/*
 * Answers desktop health list queries over the LDAP pool store. setup runs once per query: it
 * keeps only pools with app remoting enabled that sit in folders where the caller holds POOL_VIEW,
 * and stores a single DesktopHealthManager in the query context. buildResult then runs for each
 * matching pool, fills the basic fields from the LDAP row and hands that shared manager the rest
 * of the health calculation.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.health.DesktopHealth;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.resources.DesktopEntityDefinition;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vdi.health.DesktopHealthUtil;

public class DesktopHealthInfoQueryHandler extends DALQueryHandler<DesktopHealth.DesktopHealthInfo> {

   private static final DesktopHealthUtil.DesktopHealthInfoUtil desktopHealthInfoUtil =
      new DesktopHealthUtil.DesktopHealthInfoUtil();

   private final static ViewAPIContext.Key<DesktopHealthManager> DESKTOP_HEALTH_MANAGER_KEY =
      new ViewAPIContext.Key<>();

   public DesktopHealthInfoQueryHandler() {
      super((ServerUtil) desktopHealthInfoUtil, DesktopHealthEntityDefinition.DESKTOP_LDAP_DEF);
   }

   @Override
   protected void setup(QueryContext ctx) throws NoPossibleResults {
      DesktopHealthManager desktopHealthManager =
         new DesktopHealthManager(ctx);
      // Stored under a private key so that each buildResult call reuses one manager and its store
      // handles instead of building one per row.
      ctx.setQueryObject(DESKTOP_HEALTH_MANAGER_KEY, desktopHealthManager);
      AttrFilter filter = AttrFilter.Equals(DesktopEntityDefinition.ENABLE_APP_REMOTING, true);
      // The app-remoting filter is combined with the folder privilege filter, so pools outside the
      // caller's permitted folders never reach buildResult.
      ctx.setFilter(PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.POOL_VIEW,
         DesktopEntityDefinition.A_FOLDER_DN, filter, "Insufficient privilege to query Desktops"));
   }

   @Override
   protected DesktopHealth.DesktopHealthInfo buildResult(QueryContext context,
                                                         DALObjectStore.DALPartialObject ldapPO) {
      final DesktopIdX desktopIdX = new DesktopIdX(ldapPO.getObjectId());
      final DesktopHealth.DesktopHealthInfo desktopHealthInfo = new DesktopHealth.DesktopHealthInfo();
      desktopHealthInfo.setId(desktopIdX);
      desktopHealthInfo.setName((String) ldapPO.get(DesktopEntityDefinition.ITEM_CN_ENTITLEMENT));
      desktopHealthInfo.setType((String) ldapPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_TYPE));
      desktopHealthInfo.setEnableAppRemoting((Boolean) ldapPO.get(DesktopEntityDefinition.ENABLE_APP_REMOTING));
      desktopHealthInfo.setSource((String) ldapPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE));
      desktopHealthInfo.setAccessGroup((AccessGroupId) ldapPO.get(DesktopEntityDefinition.A_ACCESS_GROUP));
      DesktopHealthManager desktopHealthManager = context.getQueryObject(DESKTOP_HEALTH_MANAGER_KEY);
      // Presetting DISABLED here matters: computeDesktopHealth returns early on it, and every
      // application status then reports DISABLED too.
      if(!desktopHealthManager.isDesktopEnabled(ldapPO)) {
         desktopHealthInfo.health = "DISABLED";
      }
      desktopHealthManager.populateHealthInfo(desktopHealthInfo, desktopIdX, ldapPO);
      return desktopHealthInfo;
   }
}
