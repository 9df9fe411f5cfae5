/*
 * Answers queries over global application entitlements stored in the data access layer.
 * DALQueryHandler drives the handler. setup runs first to require an initialized pod federation
 * and to narrow the caller's filter by folder privilege. buildResult then turns each matching
 * partial object into a GlobalApplicationEntitlementInfo. The static info util and the entity
 * definition passed to the superclass tie this handler to the global application entitlement
 * entity.
 */
package com.vmware.vdi.vlsi.server.federation;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalApplicationEntitlement;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vdi.federation.GlobalApplicationEntitlementUtil;

/**
 * Query handler for {@link GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo}
 */
public class GlobalApplicationEntitlementInfoQueryHandler extends
      DALQueryHandler<GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo> {

   /**
    * Created once as a static constant and shared by every instance; the constructor hands it to
    * the superclass together with the entity definition.
    */
   private static final GlobalApplicationEntitlementUtil.GlobalApplicationEntitlementInfoUtil GAE_INFO_UTIL = new GlobalApplicationEntitlementUtil.GlobalApplicationEntitlementInfoUtil();

   public GlobalApplicationEntitlementInfoQueryHandler() {
      super((ServerUtil) GAE_INFO_UTIL, GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF);


   }

   @Override
   protected void setup(QueryContext ctx) throws NoPossibleResults {

      // Restrict results to folders where the caller holds the federated view privilege
      FederationUtil.enforcePodFederationInitialized();
      AttrFilter filter = ctx.getFilter();
      filter = PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.FEDERATED_LDAP_VIEW, GlobalDataEntityDefinition.A_FOLDER_DN,
            filter, "Insufficient privilege for querying Global Application Entitlement");
      ctx.setFilter(filter);

   }

   @Override
   protected GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo buildResult(QueryContext ctx, DALObjectStore.DALPartialObject po) {

      // The manager is created from the context returned by QueryContext.get(). It fills gaeInfo
      // from the partial object and the id already set on it, and the trailing true is forwarded
      // to it as given.
      GlobalApplicationEntitlementManager gaeMgr = new GlobalApplicationEntitlementManager(QueryContext.get());
      GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo gaeInfo = new GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo();
      GlobalApplicationEntitlementIdX idX = new GlobalApplicationEntitlementIdX(po.getObjectId());
      gaeInfo.setId(idX);
      gaeMgr.getGlobalApplicationEntitlementInfo(gaeInfo, idX, po, true);

      return gaeInfo;
   }
}
