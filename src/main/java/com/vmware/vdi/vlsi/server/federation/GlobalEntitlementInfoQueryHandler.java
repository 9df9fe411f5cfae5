/*
 * Answers queries over global entitlements stored in the data access layer. Under DALQueryHandler,
 * setup first requires an initialized pod federation and adds a folder privilege condition to the
 * caller's filter. buildResult then converts each matching partial object into a
 * GlobalEntitlementInfo through GlobalEntitlementManager.
 */
package com.vmware.vdi.vlsi.server.federation;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalEntitlement;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vdi.federation.GlobalEntitlementUtil;

/**
 * Query handler for {@link GlobalEntitlement.GlobalEntitlementInfo}
 */
public class GlobalEntitlementInfoQueryHandler extends
      DALQueryHandler<GlobalEntitlement.GlobalEntitlementInfo> {

   /**
    * Created once and shared; the constructor passes it, together with the global entitlement
    * entity definition, to the superclass.
    */
   private static final GlobalEntitlementUtil.GlobalEntitlementInfoUtil GE_INFO_UTIL = new GlobalEntitlementUtil.GlobalEntitlementInfoUtil();

   public GlobalEntitlementInfoQueryHandler() {
      super((ServerUtil) GE_INFO_UTIL, GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.GE_ENTITY_DEF);


   }

   @Override
   protected void setup(QueryContext ctx) throws NoPossibleResults {

      // Restrict results to folders where the caller holds the federated view privilege
      FederationUtil.enforcePodFederationInitialized();
      AttrFilter filter = ctx.getFilter();
      filter = PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.FEDERATED_LDAP_VIEW, GlobalDataEntityDefinition.A_FOLDER_DN,
            filter, "Insufficient privilege for querying Global Entitlement");
      ctx.setFilter(filter);

   }

   @Override
   protected GlobalEntitlement.GlobalEntitlementInfo buildResult(QueryContext ctx, DALObjectStore.DALPartialObject po) {

      // The id is set from the stored object id before the manager fills the remaining fields from
      // the partial object; the trailing true is forwarded as given.
      GlobalEntitlementManager geMgr = new GlobalEntitlementManager(ctx);
      GlobalEntitlement.GlobalEntitlementInfo geInfo = new GlobalEntitlement.GlobalEntitlementInfo();
      GlobalEntitlementIdX idX = new GlobalEntitlementIdX(po.getObjectId());
      geInfo.setId(idX);
      geMgr.getGlobalEntitlementInfo(geInfo, po, true);

      return geInfo;
   }
}
