/*
 * Serves queries over global entitlements stored in the DAL and returns GlobalEntitlementInfo
 * results. Before any object is read, setup requires pod federation to be initialized. It then
 * restricts the caller's filter to folders where the federated LDAP view privilege is held. For
 * each matching partial object, buildResult creates an info and sets its ID from the object ID. A
 * GlobalEntitlementManager built on the same query context then fills the remaining fields.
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
 * Query Handler for querying GlobalEntitlementInfo objects
 */
public class GlobalEntitlementInfoQueryHandler extends DALQueryHandler<GlobalEntitlement.GlobalEntitlementInfo>
{
    private static final GlobalEntitlementUtil.GlobalEntitlementInfoUtil GE_INFO_UTIL =
    new GlobalEntitlementUtil.GlobalEntitlementInfoUtil();

    public GlobalEntitlementInfoQueryHandler() {
        // The util cast matches the base constructor's ServerUtil parameter; GE_ENTITY_DEF selects
        // the global entitlement objects to read.
        super((ServerUtil) GE_INFO_UTIL, GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.GE_ENTITY_DEF);
    }

    @Override
    protected void setup(QueryContext ctx) throws NoPossibleResults {
        FederationUtil.enforcePodFederationInitialized();
        AttrFilter filter = ctx.getFilter();

        // Filter based on privilege for querying Global Entitlement
        filter = PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.FEDERATED_LDAP_VIEW,
        GlobalDataEntityDefinition.A_FOLDER_DN, filter,
        "Insufficient privilege for querying Global Entitlement");
        // Without writing the narrowed filter back, the privilege restriction would not reach the
        // query.
        ctx.setFilter(filter);
    }

    @Override
    protected GlobalEntitlement.GlobalEntitlementInfo buildResult(QueryContext ctx,
    DALObjectStore.DALPartialObject po)
    {
        // The manager is built from the ctx passed into this method, so it runs under the same
        // caller as the query.
        GlobalEntitlementManager geMgr = new GlobalEntitlementManager(ctx);
        GlobalEntitlement.GlobalEntitlementInfo geInfo = new GlobalEntitlement.GlobalEntitlementInfo();

        // Set Global Entitlement ID
        GlobalEntitlementIdX idX = new GlobalEntitlementIdX(po.getObjectId());
        geInfo.setId(idX);

        // The manager fills geInfo's other fields from po in place; the ID set above stays as it
        // is.
        geMgr.getGlobalEntitlementInfo(geInfo, po, true);
        return geInfo;
    }
}
