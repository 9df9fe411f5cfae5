/*
 * Answers queries for global entitlement summary views. As in the info handler, setup requires an
 * initialized pod federation and restricts the filter by folder privilege. buildResult, however,
 * reads the partial object directly through the summary view util instead of a manager instance.
 * It then fills protocol-related settings through static GlobalEntitlementManager helpers.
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
 * Query handler for {@link GlobalEntitlement.GlobalEntitlementSummaryView}
 */
public class GlobalEntitlementSummaryViewQueryHandler extends
      DALQueryHandler<GlobalEntitlement.GlobalEntitlementSummaryView> {

   private static final GlobalEntitlementUtil.GlobalEntitlementSummaryViewUtil GE_SUMMARY_VIEW_UTIL = new GlobalEntitlementUtil.GlobalEntitlementSummaryViewUtil();

   public GlobalEntitlementSummaryViewQueryHandler() {
      super((ServerUtil) GE_SUMMARY_VIEW_UTIL, GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.GE_ENTITY_DEF);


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
   protected GlobalEntitlement.GlobalEntitlementSummaryView buildResult(QueryContext ctx, DALObjectStore.DALPartialObject po) {

      GlobalEntitlement.GlobalEntitlementSummaryView geSV = new GlobalEntitlement.GlobalEntitlementSummaryView();
       // read runs first, so geSV.getBase() holds the stored attributes before the two helpers add
       // the HTML access and PCoIP Ultra protocol settings to it. The HTML helper also reads from
       // the partial object.
       GE_SUMMARY_VIEW_UTIL.read(
                geSV,
                GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.GE_ENTITY_DEF,
                po);

        GlobalEntitlementManager.populateHTMLAccessSettings(geSV.getBase(), po);
        GlobalEntitlementManager.populatePcoipUltraProtocolSettings(geSV.getBase());

      // The id comes from the stored object id and is set last, after the base fields.
      GlobalEntitlementIdX idX = new GlobalEntitlementIdX(po.getObjectId());
      geSV.setId(idX);


      return geSV;
   }

}
