/*
 * Answers DesktopHealthInfo queries by running a DAL query over the LDAP pool store and turning
 * each matching entry into a health record. setup runs first: it stores one DesktopHealthManager
 * in the query context and limits results to app-remoting desktops in folders where the caller
 * holds POOL_VIEW. buildResult then runs once per LDAP entry. It copies the LDAP fields itself and
 * hands the tracker and machine-state work to the stored manager, so it relies on setup having
 * run.
 */
package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.vlsi.binding.vdi.health.DesktopHealth;
import com.solbevo.vdi.vlsi.server.ServerUtil;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler;
import com.solbevo.vdi.vlsi.server.resources.DesktopEntityDefinition;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.vdi.health.DesktopHealthUtil;

/**
 * Class to return DesktopHealthInfo object(s), depending on the
 * input QuerySpec.
 *
 */
public class DesktopHealthInfoQueryHandler
extends DALQueryHandler<DesktopHealth.DesktopHealthInfo> {

   // Utility class used for DesktopHealthInfo query.
   private static final DesktopHealthUtil.DesktopHealthInfoUtil DESKTOP_HEALTH_INFO_UTIL = new DesktopHealthUtil.DesktopHealthInfoUtil();
   /**
    * Key under which setup stores the manager, so every buildResult call of one query reuses a
    * single instance instead of reopening both stores for each row.
    */
   private static final ViewAPIContext.Key<DesktopHealthManager> DESKTOP_HEALTH_MANAGER_KEY = new ViewAPIContext.Key<DesktopHealthManager>();

   public DesktopHealthInfoQueryHandler() {
      super((ServerUtil) DESKTOP_HEALTH_INFO_UTIL, DesktopHealthEntityDefinition.DESKTOP_LDAP_DEF);
   }

   /**
    * Sets up the filter for app remoting desktops the caller may view.
    *
    */
   @Override
   protected void setup(QueryContext ctx) throws NoPossibleResults {
      DesktopHealthManager desktopHealthManager = new DesktopHealthManager(ctx);
      ctx.setQueryObject(DESKTOP_HEALTH_MANAGER_KEY, desktopHealthManager);

      // Only entries whose ENABLE_APP_REMOTING equals true qualify. PermissionUtil combines this
      // filter with a POOL_VIEW check against each entry's A_FOLDER_DN, and the given message is
      // used when the caller lacks that privilege.
      AttrFilter filter = AttrFilter.checkIsEquals(DesktopEntityDefinition.ENABLE_APP_REMOTING, true);
      ctx.setFilter(PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.POOL_VIEW,
            DesktopEntityDefinition.A_FOLDER_DN, filter,
            "Insufficient privilege to query Desktops"));
   }

   /**
    * Creates a new DesktopHealthInfo from the ldapPO and updates it with
    * information from tracker.
    *
    */
   @Override
   protected DesktopHealth.DesktopHealthInfo buildResult(QueryContext context,
         DALObjectStore.DALPartialObject ldapPO) {
      // The LDAP object id becomes the desktop id, matching how DesktopHealthManager.get keys its
      // own LDAP lookup.
      DesktopIdX desktopIdX = new DesktopIdX(ldapPO.getObjectId());
      DesktopHealth.DesktopHealthInfo desktopHealthInfo = new DesktopHealth.DesktopHealthInfo();
      desktopHealthInfo.setId(desktopIdX);
      desktopHealthInfo.setName(ldapPO.get(DesktopEntityDefinition.ITEM_CN_ENTITLEMENT));
      desktopHealthInfo.setType(ldapPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_TYPE));
      desktopHealthInfo.setEnableAppRemoting(ldapPO.get(DesktopEntityDefinition.ENABLE_APP_REMOTING));
      desktopHealthInfo.setSource(ldapPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE));
      desktopHealthInfo.setAccessGroup(ldapPO.get(DesktopEntityDefinition.A_ACCESS_GROUP));

      DesktopHealthManager desktopHealthManager = context.getQueryObject(DESKTOP_HEALTH_MANAGER_KEY);
      // The disabled mark must be set before populateHealthInfo runs. computeDesktopHealth then
      // keeps "DISABLED" and returns early, and every application status becomes "DISABLED" as
      // well.
      if (!desktopHealthManager.isDesktopEnabled(ldapPO)) {
         desktopHealthInfo.health = "DISABLED";
      }
      desktopHealthManager.populateHealthInfo(desktopHealthInfo, desktopIdX, ldapPO);
      return desktopHealthInfo;
   }
}
