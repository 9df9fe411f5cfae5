/*
 * Serves queries over global entitlements and returns summary views instead of full infos, using
 * the same entity definition as the info handler. setup requires pod federation and narrows the
 * filter to folders where the federated LDAP view privilege is held. buildResult reads the stored
 * attributes into a new summary view with the summary util. Static helpers on
 * GlobalEntitlementManager then fill the HTML access and PCoIP Ultra protocol settings on the
 * view's base, and the ID is set last.
 */
package com.solbevo.vdi.vlsi.server.federation;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.vlsi.binding.vdi.federation.GlobalEntitlement;
import com.solbevo.vdi.vlsi.server.ServerUtil;
import com.solbevo.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.vdi.federation.GlobalEntitlementUtil;

/**
 * Query Handler for querying GlobalEntitlementSummaryView objects
 */
public class GlobalEntitlementSummaryViewQueryHandler extends 
DALQueryHandler<GlobalEntitlement.GlobalEntitlementSummaryView>
{
    private static final GlobalEntitlementUtil.GlobalEntitlementSummaryViewUtil GE_SUMMARY_VIEW_UTIL = 
    new GlobalEntitlementUtil.GlobalEntitlementSummaryViewUtil();

    public GlobalEntitlementSummaryViewQueryHandler() {
        // Only the util differs from the info handler; the entity definition is the same, so both
        // handlers read the same stored objects.
        super((ServerUtil) GE_SUMMARY_VIEW_UTIL, GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.GE_ENTITY_DEF);
    }

    @Override
    protected void setup(QueryContext ctx) throws NoPossibleResults {
        // The federation check runs before the filter is touched, so an uninitialized federation
        // ends setup early.
        FederationUtil.enforcePodFederationInitialized();
        AttrFilter filter = ctx.getFilter();

        // Filter based on privilege for querying Global Entitlement
        filter = PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.FEDERATED_LDAP_VIEW,
        GlobalDataEntityDefinition.A_FOLDER_DN, filter,
        "Insufficient privilege for querying Global Entitlement");
        // Writing the filter back is what applies the privilege restriction to this query.
        ctx.setFilter(filter);
    }

	@Override
	protected GlobalEntitlement.GlobalEntitlementSummaryView buildResult(QueryContext ctx, DALObjectStore.DALPartialObject po)
	{
		GlobalEntitlement.GlobalEntitlementSummaryView geSV = new GlobalEntitlement.GlobalEntitlementSummaryView();
		// read copies the attributes of po that the entity definition maps into geSV, including
		// its base.
		GE_SUMMARY_VIEW_UTIL.read(geSV, GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.GE_ENTITY_DEF, po);
		// These helpers run after read so they act on the base as read from po; the HTML access
		// helper also uses po, while the protocol helper works from the base alone.
		GlobalEntitlementManager.populateHTMLAccessSettings(geSV.getBase(), po);
		GlobalEntitlementManager.populatePcoipUltraProtocolSettings(geSV.getBase());

		GlobalEntitlementIdX idX = new GlobalEntitlementIdX(po.getObjectId());
		// The ID comes from the stored object ID, not from any attribute read above.
		geSV.setId(idX);

		return geSV;
	}
}
