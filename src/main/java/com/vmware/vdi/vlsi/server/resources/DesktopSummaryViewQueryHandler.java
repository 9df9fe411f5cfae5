package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalAssignmentUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition;
import com.vmware.vdi.vlsi.server.federation.GlobalEntitlementManager;
import com.vmware.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vdi.resources.DesktopUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Query handler for the DesktopSummaryView.  This handler takes object defined
 * by {@link DesktopEntityDefinition#DESKTOP_QUERY_ENTITY}, and adds a "dummy" attribute
 * for including a dynamic {@link GlobalEntitlementId} into the {@link Desktop.DesktopSummaryView}.
 *
 * We define a dummy attribute as {@link DesktopEntityDefinition#SUMMARY_VIEW_DUMMY_GLOBAL_ENTITLEMENT_ID}
 * so that we are able to perform a generic {@link DALQueryHandler}.
 */
public class DesktopSummaryViewQueryHandler extends DALQueryHandler<Desktop.DesktopSummaryView> {
   // Mapping of local desktops to their GlobalEntitlementIds
   private final static ViewAPIContext.Key<Map<DesktopIdX, GlobalEntitlementIdX>> QUERY_CTX_DESKTOPID_2_GEID_MAP = new ViewAPIContext.Key<>();
   // Set of accessible GlobalEntitlement GECN's
   private final static ViewAPIContext.Key<Set<String>> QUERY_CTX_ACCESSIBLE_GECN_SET = new ViewAPIContext.Key<>();

   // Map of GlobalEntitlement GECN's to their GlobalEntitlement details.
   private final static ViewAPIContext.Key<Map<String, DALObjectStore.DALPartialObject>> QUERY_CTX_GECN_2_GEDETAILS_MAP = new ViewAPIContext.Key<>();

   /**
    * Implementation of DALAttrFilterWalker that downscopes the search to a specified list
    * of GlobalEntitlement filters.
    */
   private static class DesktopSummaryViewAttrFilterWalker extends DALAttrFilterWalker {
      /**
       * Set once per query by setup; the walker only rewrites the filter and does not change
       * either field.
       */
      private QueryContext ctx;
      private Map<DesktopIdX, GlobalEntitlementIdX> desktop2GeMap;

      public DesktopSummaryViewAttrFilterWalker(
         QueryContext ctx,
         Map<DesktopIdX, GlobalEntitlementIdX> desktop2GeMap) {

         this.ctx = ctx;
         this.desktop2GeMap = desktop2GeMap;
      }

      /**
       * Filters on any real attribute pass through unchanged. A filter on the dummy global
       * entitlement attribute becomes DesktopCN filters built from desktop2GeMap.
       */
      @Override
      protected AttrFilter handleValueFilter(AttrFilter filter) throws NoPossibleResults {
         AttrDefn<?> attrDefn = filter.getValueFilter().getAttrDefn();
         Object value = filter.getValueFilter().getValue();

         // There is a filter on the dummy global entitlement attribute, which
         // requires federation to be initialized.
         if (attrDefn.equals(DesktopEntityDefinition.SUMMARY_VIEW_DUMMY_GLOBAL_ENTITLEMENT_ID)) {
            // This check and the privilege checks below run even when setup left desktop2GeMap
            // empty, so a caller without federation or FEDERATED_LDAP_VIEW gets an error rather
            // than silently wrong rows.
            FederationUtil.enforcePodFederationInitialized();

            List<AttrFilter> desktopCNFilters = new ArrayList<AttrFilter>();

            if (value == null) {
               PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(
                  ctx,
                  null,
                  Collections.singletonList(AdminPrivilege.FEDERATED_LDAP_VIEW),
                  "Insufficient privilege to filter by global entitlement");

               // A null value selects desktops without a GlobalEntitlement, so
               // exclude every desktop that has one with a NOT filter on its DesktopCN.
               for (DesktopIdX desktopIdX : desktop2GeMap.keySet()) {
                  desktopCNFilters.add(
                     AttrFilter.Not(
                        AttrFilter.EqualsIgnoreCase(
                           DesktopEntityDefinition.ITEM_CN_ENTITLEMENT,
                           desktopIdX.getInternalId())));
               }

               // No desktop has a global entitlement, so there is nothing to exclude.
               if (desktopCNFilters.isEmpty()) {
                  return null;
               }

               return AttrFilter.And(desktopCNFilters);
            }

            GlobalEntitlementIdX geIdX = new GlobalEntitlementIdX((GlobalEntitlementId)value);

            FederationUtil.enforcePermission(
               ctx,
               geIdX,
               AdminPrivilege.FEDERATED_LDAP_VIEW,
               "Insufficient privilege to filter by global entitlement");

            // Several desktops can share one global entitlement. With three matching desktops the
            // result is Or(CN=d1, CN=d2, CN=d3).
            for (Map.Entry<DesktopIdX, GlobalEntitlementIdX> desktopEntry : desktop2GeMap.entrySet()) {
               DesktopIdX curDesktopIdX = desktopEntry.getKey();
               GlobalEntitlementIdX curGeIdX = desktopEntry.getValue();

               if (geIdX.equals(curGeIdX)) {
                  desktopCNFilters.add(
                     AttrFilter.EqualsIgnoreCase(
                        DesktopEntityDefinition.ITEM_CN_ENTITLEMENT,
                        curDesktopIdX.getInternalId()));
               }
            }

            // No local desktop belongs to the requested entitlement, so the query can stop without
            // running.
            if (desktopCNFilters.isEmpty()) {
               throw new NoPossibleResults();
            }

            return AttrFilter.Or(desktopCNFilters);
         }

         return filter;
      }
   };

   public DesktopSummaryViewQueryHandler() {
      super(
         new DesktopUtil.DesktopSummaryViewUtil(),
         DesktopEntityDefinition.DESKTOP_QUERY_ENTITY);
   }

   @Override
   protected void setup(QueryContext ctx) throws NoPossibleResults {
      AttrFilter filter = ctx.getFilter();

      // The folder privilege restriction is added before the dummy attribute is rewritten, so it
      // applies to every branch of the rewritten filter.
      filter = PermissionUtil.addFolderPrivilegeToFilter(
         ctx,
         AdminPrivilege.POOL_VIEW,
         DesktopEntityDefinition.A_FOLDER_DN,
         filter,
         "Insufficient privilege for querying Desktops");

      Map<DesktopIdX, GlobalEntitlementIdX> desktop2GeMap;
      Set<String> accessibleGECNs;
      Map<String, DALObjectStore.DALPartialObject> geCnToGePoMap;

      // Global entitlement data is loaded only when the caller may view it and federation is up.
      // Otherwise all three maps are empty, and every result carries a null entitlement id and
      // name.
      if ((PermissionUtil.checkPrivilegeOnAnyFolder(
            ctx,
            AdminPrivilege.FEDERATED_LDAP_VIEW)) &&
         FederationUtil.isPodFederationInitialized()) {

         desktop2GeMap = GlobalAssignmentUtil.getLocalDesktopToGeMap(
            ctx.getDALContext());

         GlobalEntitlementManager geMgr = new GlobalEntitlementManager(ctx);

         accessibleGECNs = geMgr.listGlobalEntitlements();
         geCnToGePoMap = geMgr.getAllGlobalEntitlements(
            AttrDefn.asList(
               GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_DISPLAYNAME));
      } else {
         desktop2GeMap = Collections.emptyMap();
         accessibleGECNs = Collections.emptySet();
         geCnToGePoMap = Collections.emptyMap();
      }

      // Stash our mapping of desktops to GEs.
      ctx.setQueryObject(QUERY_CTX_DESKTOPID_2_GEID_MAP, desktop2GeMap);
      // These must be stored before any result is built, because buildResult reads all three keys
      // from the context.
      ctx.setQueryObject(QUERY_CTX_ACCESSIBLE_GECN_SET, accessibleGECNs);
      ctx.setQueryObject(QUERY_CTX_GECN_2_GEDETAILS_MAP, geCnToGePoMap);

      // Rewrite the filter so that we have no "dummy" attributes.
      DesktopSummaryViewAttrFilterWalker filterTransform = new DesktopSummaryViewAttrFilterWalker(
         ctx,
         desktop2GeMap);
      // The walker needs desktop2GeMap, so this runs after the map is loaded.
      filter = filterTransform.transform(filter);
      ctx.setFilter(filter);
   }

   @Override
   protected Desktop.DesktopSummaryView buildResult(QueryContext context, DALObjectStore.DALPartialObject po) {
      DesktopIdX desktopIdX = new DesktopIdX(po.getObjectId());

      GlobalEntitlementIdX geIdX = context.getQueryObject(QUERY_CTX_DESKTOPID_2_GEID_MAP).get(desktopIdX);
      String geName = null;

      if (geIdX != null) {
         // The display name is taken only after the accessibility check. A desktop whose entitlement
         // is not in the accessible set gets a null id and a null name.
         if (!context.getQueryObject(QUERY_CTX_ACCESSIBLE_GECN_SET).contains(geIdX.getInternalId())) {
            geIdX = null;
         } else {
            DALObjectStore.DALPartialObject gePo =
               context.getQueryObject(QUERY_CTX_GECN_2_GEDETAILS_MAP).get(geIdX.getInternalId());
            if (gePo != null) {
               geName = (String)gePo.get(
                  GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_DISPLAYNAME);
            }
         }
      }

      return DesktopManager.getSummaryView(po, geIdX, geName);
   }
}
