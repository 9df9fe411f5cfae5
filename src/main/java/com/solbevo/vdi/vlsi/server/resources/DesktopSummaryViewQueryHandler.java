/*
 * Answers desktop summary-view queries by limiting results to folders where the caller has pool
 * view privilege and by linking each desktop to its global entitlement. setup runs before any
 * results are built. When the caller has federated view privilege on some folder and pod
 * federation is initialized, setup loads three things: a map from desktop to entitlement, the
 * entitlement CNs the caller may see, and entitlement display names. It stores all three in the
 * query context under the static keys and then rewrites the filter with the nested walker.
 * buildResult turns each DAL object into a summary view, using those stored maps to fill the
 * entitlement fields.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore.DALPartialObject;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Desktop;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext.Key;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.solbevo.vdi.vlsi.server.federation.FederationUtil;
import com.solbevo.vdi.vlsi.server.federation.GlobalAssignmentUtil;
import com.solbevo.vdi.vlsi.server.federation.GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition;
import com.solbevo.vdi.vlsi.server.federation.GlobalEntitlementManager;
import com.solbevo.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler.NoPossibleResults;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler.QueryContext;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.vdi.resources.DesktopUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class DesktopSummaryViewQueryHandler extends
        DALQueryHandler<Desktop.DesktopSummaryView> {
    /**
     * Written by setup and read by buildResult, and also handed to the walker, so the filter and
     * the results use the same desktop-to-entitlement mapping.
     */
    private static final Key<Map<DesktopIdX, GlobalEntitlementIdX>> QUERY_CTX_DESKTOPID_2_GEID_MAP = new Key<Map<DesktopIdX, GlobalEntitlementIdX>>();
    /**
     * CNs of the entitlements the caller may see; buildResult uses it to decide whether to expose
     * an entitlement id.
     */
    private static final Key<Set<String>> QUERY_CTX_ACCESSIBLE_GECN_SET = new Key<Set<String>>();
    /**
     * Entitlement CN to its partial object, loaded with only the display-name attribute.
     */
    private static final Key<Map<String, DALPartialObject>> QUERY_CTX_GECN_2_GEDETAILS_MAP = new Key<Map<String, DALPartialObject>>();

    /**
     * Replaces a value filter on the placeholder global-entitlement attribute with conditions on
     * desktop CNs, because desktops hold no such attribute. Every other value filter is returned
     * unchanged.
     */
    private static class DesktopSummaryViewAttrFilterWalker extends DALAttrFilterWalker {
        private QueryContext ctx;
        private Map<DesktopIdX, GlobalEntitlementIdX> desktop2GeMap;

        public DesktopSummaryViewAttrFilterWalker(QueryContext ctx, Map<DesktopIdX, GlobalEntitlementIdX> desktop2GeMap) {
            this.ctx = ctx;
            this.desktop2GeMap = desktop2GeMap;
        }

        @Override
        protected AttrFilter handleValueFilter(AttrFilter filter) throws NoPossibleResults {
            AttrDefn<?> attrDefn = filter.getValueFilter().getAttrDefn();
            Object value = filter.getValueFilter().getValue();

            if (attrDefn.equals(DesktopEntityDefinition.SUMMARY_VIEW_DUMMY_GLOBAL_ENTITLEMENT_ID)) {
                FederationUtil.enforcePodFederationInitialized();

                List<AttrFilter> desktopCNFilters = new ArrayList<AttrFilter>();
                // A null value asks for desktops with no entitlement. For example, a map holding
                // desktops A and B gives And(Not(cn=A), Not(cn=B)).
                if (value == null) {
                    // Find the list of desktops that aren't associated with a GE
                    // and use those for filtering.
                    PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(ctx,
                            null, Collections.singletonList(AdminPrivilege.FEDERATED_LDAP_VIEW),
                            "Insufficient privilege to filter by global entitlement");

                    for (DesktopIdX desktopIdX : desktop2GeMap.keySet()) {
                        desktopCNFilters.add(AttrFilter.Not(AttrFilter.EqualsIgnoreCase(
                                DesktopEntityDefinition.ITEM_CN_ENTITLEMENT, desktopIdX.getInternalId())));
                    }

                    // An empty map would produce an empty And, so null is returned instead.
                    if (desktopCNFilters.isEmpty()) {
                        return null;
                    } else {
                        return AttrFilter.And(desktopCNFilters);
                    }
                }

                // The value is cast to a GlobalEntitlementId, and permission is checked on that
                // specific entitlement rather than on any folder.
                GlobalEntitlementIdX geIdX = new GlobalEntitlementIdX((GlobalEntitlementId) value);
                FederationUtil.enforcePermission(ctx,
                        geIdX,
                        AdminPrivilege.FEDERATED_LDAP_VIEW,
                        "Insufficient privilege to filter by global entitlement");

                // Find the list of desktops associated with this GE and use those
                // to filter our search.

                for (Entry<DesktopIdX, GlobalEntitlementIdX> desktopEntry : desktop2GeMap
                        .entrySet()) {
                    DesktopIdX curDesktopIdX = desktopEntry.getKey();
                    GlobalEntitlementIdX curGeIdX = desktopEntry.getValue();

                    // For example, with the map {A→G1, B→G2, C→G1}, a filter on G1 collects cn=A
                    // and cn=C and becomes Or(cn=A, cn=C).
                    if (geIdX.equals(curGeIdX)) {
                        desktopCNFilters.add(AttrFilter.EqualsIgnoreCase(
                                DesktopEntityDefinition.ITEM_CN_ENTITLEMENT, curDesktopIdX.getInternalId()));
                    }
                }

                // No local desktop belongs to the entitlement, so NoPossibleResults signals that
                // nothing can match instead of building an empty Or.
                if (desktopCNFilters.isEmpty()) {
                    throw new NoPossibleResults();
                } else {
                    return AttrFilter.Or(desktopCNFilters);
                }
            }

            return filter;
        }
    }

    public DesktopSummaryViewQueryHandler() {
        super(new DesktopUtil.DesktopSummaryViewUtil(),
                DesktopEntityDefinition.DESKTOP_QUERY_ENTITY);
    }

    @Override
    protected void setup(QueryContext ctx) throws NoPossibleResults {
        // The pool-view restriction is added first, so the entitlement rewrite below runs on the
        // already restricted filter.
        AttrFilter filter = ctx.getFilter();
        // Desktop summary view query can only be issued by a pool admin with pool
        // view privilege.
        filter = PermissionUtil.addFolderPrivilegeToFilter(ctx,
                AdminPrivilege.POOL_VIEW, DesktopEntityDefinition.A_FOLDER_DN, filter,
                "Insufficient privilege for querying Desktops");

        Map<DesktopIdX, GlobalEntitlementIdX> desktop2GeMap;
        Set<String> accessibleGECNs;
        Map<String, DALPartialObject> geCnToGePoMap;

        // Entitlement data is loaded only when both checks pass. Otherwise empty collections are
        // used, so buildResult finds no entitlement for any desktop.
        if (PermissionUtil.checkPrivilegeOnAnyFolder(ctx,
                com.solbevo.vdi.admin.be.roles.AdminPrivilege.FEDERATED_LDAP_VIEW)
                && FederationUtil.isPodFederationInitialized()) {
            desktop2GeMap = GlobalAssignmentUtil.getLocalDesktopToGeMap(ctx
                    .getDALContext());
            GlobalEntitlementManager geMgr = new GlobalEntitlementManager(ctx);
            accessibleGECNs = geMgr.listGlobalEntitlements();
            geCnToGePoMap = geMgr
                    .getAllGlobalEntitlements(AttrDefn.asList(GlobalEntitlementEntityDefinition.AD_GE_DISPLAYNAME));
        } else {
            desktop2GeMap = Collections.emptyMap();
            accessibleGECNs = Collections.emptySet();
            geCnToGePoMap = Collections.emptyMap();
        }

        // These are stored before the transform so that buildResult can read them later from the
        // same context.
        ctx.setQueryObject(QUERY_CTX_DESKTOPID_2_GEID_MAP, desktop2GeMap);
        ctx.setQueryObject(QUERY_CTX_ACCESSIBLE_GECN_SET, accessibleGECNs);
        ctx.setQueryObject(QUERY_CTX_GECN_2_GEDETAILS_MAP, geCnToGePoMap);

        DesktopSummaryViewAttrFilterWalker filterTransform = new DesktopSummaryViewAttrFilterWalker(
                ctx, desktop2GeMap);
        filter = filterTransform.transform(filter);

        // The rewritten filter replaces the original one in the context.
        ctx.setFilter(filter);
    }

    @Override
    protected Desktop.DesktopSummaryView buildResult(QueryContext context,
            DALPartialObject po) {
        // The desktop id comes from the object id, which must match the keys of the map built in
        // setup.
        DesktopIdX desktopIdX = new DesktopIdX(po.getObjectId());
        GlobalEntitlementIdX geIdX = context.getQueryObject(QUERY_CTX_DESKTOPID_2_GEID_MAP).get(
                desktopIdX);
        String geName = null;
        DALPartialObject gePo = GlobalEntitlementManager.getGEPoFromId(geIdX);
        String gdeRefId = null;
        // A desktop with no entitlement, or any desktop when federation data was not loaded, gets
        // null for the id, name and reference id.
        if (geIdX != null) {
            gdeRefId = (String) gePo.get(GlobalEntitlementEntityDefinition.OBJECT_GUID);
            // The display name is looked up by entitlement CN in the details map loaded in setup.
            geName = (String) context.getQueryObject(QUERY_CTX_GECN_2_GEDETAILS_MAP)
                    .get(geIdX.getInternalId())
                    .get(GlobalEntitlementEntityDefinition.AD_GE_DISPLAYNAME);
            // Only the id is hidden here; the reference id and display name were already set above
            // and are still passed on.
            if (!context.getQueryObject(QUERY_CTX_ACCESSIBLE_GECN_SET).contains(
                    geIdX.getInternalId())) {
                // Hide the geId if the admin doesn't have permission to view the GE.
                geIdX = null;
            }
        }

        return DesktopManager.getSummaryView(po, geIdX, geName, gdeRefId);
    }
}
