/*
 * Serves queries over global application entitlements stored in the DAL and returns
 * GlobalApplicationEntitlementInfo results. The base handler receives an info util and the
 * entitlement entity definition. setup runs before any result is built: it requires pod federation
 * to be initialized, then narrows the caller's filter to folders where the federated LDAP view
 * privilege is held. Each matching partial object becomes a new info whose ID comes from the
 * object ID, and GlobalApplicationEntitlementManager fills the remaining fields.
 */
package com.solbevo.vdi.vlsi.server.federation;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.vlsi.binding.vdi.federation.GlobalApplicationEntitlement;
import com.solbevo.vdi.vlsi.server.ServerUtil;
import com.solbevo.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.vdi.federation.GlobalApplicationEntitlementUtil;

/**
 * Query Handler for querying GlobalApplicationEntitlementInfo objects
 */
public class GlobalApplicationEntitlementInfoQueryHandler extends DALQueryHandler<GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo>
{
    private static final GlobalApplicationEntitlementUtil.GlobalApplicationEntitlementInfoUtil GAE_INFO_UTIL =
    new GlobalApplicationEntitlementUtil.GlobalApplicationEntitlementInfoUtil();

    public GlobalApplicationEntitlementInfoQueryHandler() {
        // The util is cast to ServerUtil because the base constructor takes that type; the entity
        // definition decides which stored objects the query reads.
        super((ServerUtil) GAE_INFO_UTIL, GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF);
    }

    @Override
    protected void setup(QueryContext ctx) throws NoPossibleResults {
        // The federation check comes first, so an uninitialized federation stops the query before
        // any filter work is done.
        FederationUtil.enforcePodFederationInitialized();
        AttrFilter filter = ctx.getFilter();

        // Filter based on privilege for querying Global App Entitlement
        filter = PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.FEDERATED_LDAP_VIEW,
        GlobalDataEntityDefinition.A_FOLDER_DN, filter,
        "Insufficient privilege for querying Global Application Entitlement");
        // The narrowed filter must be written back into the context, or the query would run on the
        // caller's original, unrestricted filter.
        ctx.setFilter(filter);
    }

    @Override
    protected GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo buildResult(QueryContext ctx,
    DALObjectStore.DALPartialObject po)
    {
        GlobalApplicationEntitlementManager gaeMgr = new GlobalApplicationEntitlementManager(QueryContext.get());
        GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo gaeInfo = new GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo();

        // Set Global App Entitlement ID
        GlobalApplicationEntitlementIdX idX = new GlobalApplicationEntitlementIdX(po.getObjectId());
        // The ID is set before the manager call, and the same ID wrapper is also passed to the
        // manager.
        gaeInfo.setId(idX);

        // The manager fills gaeInfo in place from po, so the object returned here is the one it
        // populated.
        gaeMgr.getGlobalApplicationEntitlementInfo(gaeInfo, idX, po, true);
        return gaeInfo;
    }
}
