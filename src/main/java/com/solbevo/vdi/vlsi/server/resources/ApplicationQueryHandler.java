/*
 * Answers application queries over the application entity store and turns each stored object into
 * an ApplicationInfo. setup must run first: it adds the caller's folder-privilege limit to the
 * filter, loads the application-to-global-entitlement map and the visible entitlement names when
 * pod federation is initialized, rewrites entitlement filters into application-name filters, and
 * then builds the icon map and the user-session mapping. buildResult then reads those values from
 * the query context and instance fields for each row, so calling it before setup fails on the
 * missing state. The nested walker needs the map that setup loads, so setup creates it.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ApplicationIconId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Application;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.ApplicationIconIdX;
import com.solbevo.vdi.vlsi.server.entity.ApplicationIdX;
import com.solbevo.vdi.vlsi.server.entity.FarmIdX;
import com.solbevo.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.solbevo.vdi.vlsi.server.federation.FederationUtil;
import com.solbevo.vdi.vlsi.server.federation.GlobalApplicationEntitlementManager;
import com.solbevo.vdi.vlsi.server.federation.GlobalAssignmentUtil;
import com.solbevo.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.vdi.resources.ApplicationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationQueryHandler
   extends DALQueryHandler<Application.ApplicationInfo> {
   /**
    * One shared converter is used both by the superclass and by buildResult to copy stored
    * attributes into ApplicationInfo.
    */
   private static final ApplicationUtil.ApplicationInfoUtil APPLICATION_UTIL =
      new ApplicationUtil.ApplicationInfoUtil();
   /**
    * These keys store per-query data in the QueryContext, so setup can hand values to every later
    * buildResult call for the same query.
    */
   private static final ViewAPIContext.Key<Map<ApplicationIdX, GlobalApplicationEntitlementIdX>>
      QUERY_CTX_APPID_2_GAEID_MAP = new ViewAPIContext.Key<Map<ApplicationIdX, GlobalApplicationEntitlementIdX>>();
   private static final ViewAPIContext.Key<Set<String>> QUERY_CTX_ACCESSIBLE_GAECN_SET = new ViewAPIContext.Key<Set<String>>();
   /**
    * Unlike the other keys this one is per instance, but it is used in the same way, to carry the
    * icon map from setup to buildResult.
    */
   private final ViewAPIContext.Key<Map<ApplicationIdX, ApplicationIconId>> APP_TO_CUSTOMIZED_ICON_MAP =
   new ViewAPIContext.Key<Map<ApplicationIdX, ApplicationIconId>>();

   /**
    * Both fields are overwritten by each setup call and read by buildResult, so they hold the most
    * recent query's session data.
    */
   private Map<String, Set<String>> userSessionMapping;
   private ApplicationManagerUtil applicationManagerUtil;
   /**
    * Clients that report one of these API versions get a placeholder farm id whenever an
    * application has no farm.
    */
   private static final Set<String> unsupportedApiVersionsForVdiApps = new HashSet<>();

   static {
	   unsupportedApiVersionsForVdiApps.add("version1");
	   unsupportedApiVersionsForVdiApps.add("version2");
	   unsupportedApiVersionsForVdiApps.add("version3");
	   unsupportedApiVersionsForVdiApps.add("version4");
	   unsupportedApiVersionsForVdiApps.add("version5");
	   unsupportedApiVersionsForVdiApps.add("version6");
	   unsupportedApiVersionsForVdiApps.add("version7");
	   unsupportedApiVersionsForVdiApps.add("version8");
	   unsupportedApiVersionsForVdiApps.add("version9");
	   unsupportedApiVersionsForVdiApps.add("version10");
	   unsupportedApiVersionsForVdiApps.add("version11");
	   unsupportedApiVersionsForVdiApps.add("version12");
	   unsupportedApiVersionsForVdiApps.add("version13");
   }

   private static class ApplicationInfoAttrFilterWalker extends DALAttrFilterWalker {
      private final QueryContext ctx;
      private final Map<ApplicationIdX, GlobalApplicationEntitlementIdX> app2GaeMap;
      
      public ApplicationInfoAttrFilterWalker(final QueryContext ctx, final Map<ApplicationIdX, GlobalApplicationEntitlementIdX> app2GaeMap) {
         this.ctx = ctx;
         this.app2GaeMap = app2GaeMap;
      }

      @Override
      @SuppressWarnings("unchecked")
      protected AttrFilter handleValueFilter(final AttrFilter filter) throws NoPossibleResults {
         AttrDefn<?> attrDefn = filter.getValueFilter().getAttrDefn();
         Object value = filter.getValueFilter().getValue();
         // Only filters on the entitlement pseudo-attribute are rewritten. Every other value
         // filter is passed through unchanged.
         if (attrDefn.equals(ApplicationEntityDefinition.DUMMY_GLOBAL_ENTITLEMENT_ID)) {
            FederationUtil.enforcePodFederationInitialized();
            List<AttrFilter> applicationCNFilters = new ArrayList<AttrFilter>();
            if (value == null) {
               //This filter means "find all applications that are not associated with any GlobalApplicationEntitlementIdX".
               PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(
                  ctx, Collections.singletonList(AdminPrivilege.FEDERATED_LDAP_VIEW),
                  "Insufficient privilege to filter by global application entitlement");
               // For each mapped application, one negated name match is added. With map {A to G1,
               // B to G2} the result is And(Not(name=A), Not(name=B)), which keeps only unmapped
               // applications.
               for (ApplicationIdX applicationIdX : app2GaeMap.keySet()) {
                  applicationCNFilters.add(AttrFilter.Not(AttrFilter.EqualsIgnoreCase(
                     ApplicationEntityDefinition.BASE_NAME, applicationIdX.getInternalId())));
               }
               
               if (applicationCNFilters.isEmpty()) {
                  return null; //no filtering
               }

               return AttrFilter.And(applicationCNFilters);
            } else {
               // A non-null value must be a GlobalApplicationEntitlementId, or the cast fails. The
               // caller also needs FEDERATED_LDAP_VIEW on that entitlement.
               GlobalApplicationEntitlementIdX gaeIdX = new GlobalApplicationEntitlementIdX((GlobalApplicationEntitlementId)value);
               FederationUtil.enforcePermission(ctx, gaeIdX,
                  AdminPrivilege.FEDERATED_LDAP_VIEW,
                  "Insufficient privilege to filter by global application entitlement");

               // Only applications mapped to the requested entitlement are kept. With the map
               // above, filtering by G1 gives Or(name=A).
               for (Map.Entry<ApplicationIdX, GlobalApplicationEntitlementIdX> applicationEntry : app2GaeMap.entrySet()) {
                  ApplicationIdX curApplicationIdX = applicationEntry.getKey();
                  GlobalApplicationEntitlementIdX curGaeIdX = applicationEntry.getValue();
                  if (gaeIdX.equals(curGaeIdX)) {
                     applicationCNFilters.add(AttrFilter.EqualsIgnoreCase(ApplicationEntityDefinition.BASE_NAME, curApplicationIdX.getInternalId()));
                  }
               }

               if (applicationCNFilters.isEmpty()) {
                  // When no application is mapped to the entitlement, the query is cut short as
                  // having no results instead of running an empty Or.
                  throw new NoPossibleResults();
               }

               return AttrFilter.Or(applicationCNFilters);
            }
         } else {
            return filter;
         }
      }
   }

   public ApplicationQueryHandler() {
      super(APPLICATION_UTIL, ApplicationEntityDefinition.APPLICATION_ENTITY);
   }

   @Override
   @SuppressWarnings("unchecked")
   protected void setup(final QueryContext ctx)
      throws NoPossibleResults {
      // The privilege limit is added before the rewrite, so the walker works on a filter that
      // already holds the folder limit.
      ctx.setFilter(PermissionUtil.addFolderPrivilegeToFilter(ctx,
         AdminPrivilege.POOL_VIEW,
         ApplicationEntityDefinition.BASE_FOLDER_DN,
         ctx.getFilter(),
         "Insufficient privilege to query Applications"));
      AttrFilter filter = ctx.getFilter();

      /* Preprocess the application filter if pod federation is enabled */
      Map<ApplicationIdX, GlobalApplicationEntitlementIdX> app2GaeMap;
      Set<String> accessibleGAECNs;
      // The federation map is loaded only when federation is initialized and the caller has
      // FEDERATED_LDAP_VIEW on some folder. Otherwise both values are empty, so no row gets an
      // entitlement and a null-entitlement filter filters nothing.
      if (FederationUtil.isPodFederationInitialized()
          && PermissionUtil.checkPrivilegeOnAnyFolder(ctx,
          AdminPrivilege.FEDERATED_LDAP_VIEW)) {
         app2GaeMap = GlobalAssignmentUtil.getLocalApplicationToGaeMap(ctx.getDALContext());
         accessibleGAECNs =
            new GlobalApplicationEntitlementManager(ctx).listGlobalApplicationEntitlements();
      } else {
         app2GaeMap = Collections.emptyMap();
         accessibleGAECNs = Collections.emptySet();
      }
      ctx.setQueryObject(QUERY_CTX_APPID_2_GAEID_MAP, app2GaeMap);
      ctx.setQueryObject(QUERY_CTX_ACCESSIBLE_GAECN_SET, accessibleGAECNs);

      ApplicationInfoAttrFilterWalker filterTransform = new ApplicationInfoAttrFilterWalker(ctx, app2GaeMap);
      filter = filterTransform.transform(filter);
      ctx.setFilter(filter);
      // The icon map and the session mapping are each built once per query, not once per row.
      ctx.setQueryObject(APP_TO_CUSTOMIZED_ICON_MAP, createApplicationToCustomizedIconMap(ctx));
      applicationManagerUtil = new ApplicationManagerUtil(ctx);
      userSessionMapping = applicationManagerUtil.getApplicationUserMapping();
   }

   @Override
   protected Application.ApplicationInfo buildResult(final QueryContext ctx, final DALObjectStore.DALPartialObject po) {
      Application.ApplicationInfo applicationInfo = new Application.ApplicationInfo();
      ApplicationIdX idX = new ApplicationIdX(po.getObjectId());
      applicationInfo.setId(idX);
      APPLICATION_UTIL.read(applicationInfo, ApplicationEntityDefinition.APPLICATION_ENTITY, po);

      // Source type 1 drops the farm and keeps the desktop; any other value drops the desktop. The
      // attribute must be present, because the Integer is unboxed.
      if (((Integer) po.get(ApplicationEntityDefinition.SOURCE_TYPE))
         .intValue() == 1) {
         applicationInfo.executionData.farm = null;
      }
      else {
         applicationInfo.executionData.desktop = null;
      }
      if (applicationInfo.executionData.farm == null) {
    	  String clientApiVersion = ctx.getClientApiVersion();
    	  // For example, a desktop-sourced application read by a version5 client reports the
    	  // placeholder farm instead of null.
    	  if (unsupportedApiVersionsForVdiApps.contains(clientApiVersion)) {
    		  // Older API versions expect a farm, so report a dummy farm id
    		  applicationInfo.executionData.farm = new FarmIdX("DUMMY_FARM_ID");
    	  }
      }
      // An application gets at most one customized icon, taken from the broker-sourced icon map.
      if (ctx.getQueryObject(APP_TO_CUSTOMIZED_ICON_MAP).containsKey(idX)) {
        ApplicationIconId[] iconIds = {ctx.getQueryObject(APP_TO_CUSTOMIZED_ICON_MAP).get(idX)};
        applicationInfo.customizedIcons = iconIds;
      }
      GlobalApplicationEntitlementIdX gaeIdX =
         ctx.getQueryObject(QUERY_CTX_APPID_2_GAEID_MAP).get(idX);
      // The entitlement is reported only when its internal id is among the entitlements this
      // caller can list, so entitlements the caller cannot see stay hidden.
      if (gaeIdX != null && ctx.getQueryObject(QUERY_CTX_ACCESSIBLE_GAECN_SET)
         .contains(gaeIdX.getInternalId())) {
         applicationInfo.data.globalApplicationEntitlement = gaeIdX;
      }

      // User counts are looked up by the application's name, because session records store
      // application names, not ids.
      applicationInfo.runtimeData = applicationManagerUtil.buildApplicationRuntimeData(userSessionMapping,
                                                                applicationInfo.data.name);
      applicationInfo.data.avApplicationPackageGuid = (String)po.get(ApplicationEntityDefinition.AVM_APP_GUID);
      return applicationInfo;
   }

  @SuppressWarnings("unchecked")
  private Map<ApplicationIdX, ApplicationIconId> createApplicationToCustomizedIconMap(QueryContext context) {
    DALObjectStore iconObjectStore =
    ApplicationIconEntityDefinition.APPLICATION_ICON_ENTITY.getObjectStore(context.getDALContext());
    // Only icons whose source matches BROKER, ignoring case, are used.
    final AttrFilter filter =
    AttrFilter.EqualsIgnoreCase(ApplicationIconEntityDefinition.BASE_ICONSOURCE, "BROKER");
    Map<ApplicationIdX, ApplicationIconId> appToIconMap = new HashMap<ApplicationIdX, ApplicationIconId>();
    try (DALObjectStore.DALPagedResult result = iconObjectStore.filter(filter)) {
      for (DALObjectStore.DALPartialObject po : result) {
        Set<ApplicationId> applications =
            (Set<ApplicationId>) po.get(ApplicationIconEntityDefinition.APPLICATION_IDS);
        if (applications != null) {
          ApplicationIconId iconId = new ApplicationIconIdX(ApplicationIconIdX.ApplicationIconType.Application, po.getObjectId());
          for (ApplicationId app : applications) {
            // If one application appears in several icons, the icon read last overwrites the
            // earlier ones, so only one icon remains per application.
            appToIconMap.put(new ApplicationIdX(app), iconId);
          }
        }
      }
    }
    return appToIconMap;
  }

}
