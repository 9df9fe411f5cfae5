/*
 * Answers DAL queries over application records with ApplicationInfo results. For each query, setup
 * runs first. It limits the filter to folders where the caller has POOL_VIEW. When pod federation
 * is initialized and the caller has FEDERATED_LDAP_VIEW on some folder, it also loads the
 * local-application-to-global-entitlement map and the accessible entitlement ids. A nested walker
 * rewrites filters on the dummy global entitlement attribute into filters on application names.
 * setup also caches a customized-icon map and the user session mapping. buildResult then reads
 * these per record, so it relies on setup having run on the same instance first.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationIconId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Application.ApplicationInfo;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ApplicationIconIdX;
import com.vmware.vdi.vlsi.server.entity.ApplicationIconIdX.ApplicationIconType;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalApplicationEntitlementManager;
import com.vmware.vdi.vlsi.server.federation.GlobalAssignmentUtil;
import com.vmware.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vdi.resources.ApplicationUtil.ApplicationInfoUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Application DAL Query handler.
 */
public class ApplicationQueryHandler extends DALQueryHandler<ApplicationInfo> {
   /**
    * Copies record attributes into an ApplicationInfo; it is also handed to the superclass as its
    * ServerUtil.
    */
   private final static ApplicationInfoUtil APPLICATION_UTIL = new ApplicationInfoUtil();

   /**
    * Context key under which setup stores the application-to-global-entitlement map for
    * buildResult.
    */
   private final static ViewAPIContext.Key<Map<ApplicationIdX, GlobalApplicationEntitlementIdX>> QUERY_CTX_APPID_2_GAEID_MAP =
         new ViewAPIContext.Key<Map<ApplicationIdX, GlobalApplicationEntitlementIdX>>();

   /**
    * Context key for the global entitlement ids the caller may list; buildResult exposes an
    * application's entitlement only if its id is in this set.
    */
   private final static ViewAPIContext.Key<Set<String>> QUERY_CTX_ACCESSIBLE_GAECN_SET =
         new ViewAPIContext.Key<Set<String>>();

   /**
    * Context key for the map from application to its broker-sourced customized icon.
    */
   private final ViewAPIContext.Key<Map<ApplicationIdX, ApplicationIconId>> APP_TO_CUSTOMIZED_ICON_MAP =
         new ViewAPIContext.Key<Map<ApplicationIdX, ApplicationIconId>>();

   /**
    * Application name to user set, reloaded by each setup and read by every buildResult call.
    */
   private Map<String, Set<String>> userSessionMapping;

   private ApplicationManagerUtil applicationManagerUtil;

   /**
    * Client API versions that receive a placeholder farm id in buildResult when a record ends up
    * with no farm.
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

   /** Visitor pattern for DAL AttrFilters */
   private static class ApplicationInfoAttrFilterWalker extends DALAttrFilterWalker {
      private final QueryContext ctx;

      private final Map<ApplicationIdX, GlobalApplicationEntitlementIdX> app2GaeMap;

      /**
       * The map is the one setup stores on the context; it is empty when federation data was not
       * loaded.
       */
      public ApplicationInfoAttrFilterWalker(QueryContext ctx, Map<ApplicationIdX, GlobalApplicationEntitlementIdX> app2GaeMap) {
         this.ctx = ctx;
         this.app2GaeMap = app2GaeMap;
      }

      /**
       * Filters on DUMMY_GLOBAL_ENTITLEMENT_ID are resolved through app2GaeMap into conditions on
       * application base names. Every other value filter is returned unchanged.
       */
      @Override
      protected AttrFilter handleValueFilter(AttrFilter filter) throws NoPossibleResults {
         final AttrDefn<?> attrDefn = filter.getValueFilter().getAttrDefn();
         final Object value = filter.getValueFilter().getValue();
         if (attrDefn.equals(ApplicationEntityDefinition.DUMMY_GLOBAL_ENTITLEMENT_ID)) {
            FederationUtil.enforcePodFederationInitialized();
            final List<AttrFilter> applicationCNFilters = new ArrayList<>();
            // A null value selects applications with no global entitlement, so every mapped
            // application name is excluded. For example, map keys {A, B} give And(Not(name=A),
            // Not(name=B)).
            if (value == null) {
               PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(ctx, Collections.singletonList(AdminPrivilege.FEDERATED_LDAP_VIEW),
                  "Insufficient privilege to filter by global application entitlement");
               for (ApplicationIdX applicationIdX : app2GaeMap.keySet()) {
                  applicationCNFilters.add(AttrFilter.Not(AttrFilter.EqualsIgnoreCase(ApplicationEntityDefinition.BASE_NAME,
                        applicationIdX.getInternalId())));
               }
               if (applicationCNFilters.isEmpty()) {
                  // ALL local applications satisfy the filter; transform to NO-OP
                  return null;
               }
               return AttrFilter.And(applicationCNFilters);
            } else {
               // A non-null value is cast to a global entitlement id, and permission is checked on
               // that entitlement. Matching applications are then ORed by name: map {A→G1, B→G2,
               // C→G1} with value G1 gives Or(name=A, name=C).
               final GlobalApplicationEntitlementIdX gaeIdX = new GlobalApplicationEntitlementIdX((GlobalApplicationEntitlementId) value);
               FederationUtil.enforcePermission(ctx, gaeIdX, AdminPrivilege.FEDERATED_LDAP_VIEW,
                  "Insufficient privilege to filter by global application entitlement");

               for (Map.Entry<ApplicationIdX, GlobalApplicationEntitlementIdX> applicationEntry : app2GaeMap.entrySet()) {
                  ApplicationIdX curApplicationIdX = applicationEntry.getKey();
                  GlobalApplicationEntitlementIdX curGaeIdX = applicationEntry.getValue();
                  if (gaeIdX.equals(curGaeIdX)) {
                     applicationCNFilters.add(AttrFilter.EqualsIgnoreCase(ApplicationEntityDefinition.BASE_NAME,
                           curApplicationIdX.getInternalId()));
                  }
               }
               // No local application maps to the requested entitlement, so the query is signalled
               // to have no possible results.
               if (applicationCNFilters.isEmpty()) {
                  throw new NoPossibleResults();
               }
               return AttrFilter.Or(applicationCNFilters);
            }
         }
         return filter;
      }
   }

   /**
    * Binds the handler to the application entity with the shared info reader.
    */
   public ApplicationQueryHandler() {
      super((ServerUtil) APPLICATION_UTIL, ApplicationEntityDefinition.APPLICATION_ENTITY);
   }

   @Override
   protected void setup(QueryContext ctx) throws NoPossibleResults {
      // The folder privilege restriction is applied first, so the walker below transforms the
      // already restricted filter.
      ctx.setFilter(PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.POOL_VIEW,
            ApplicationEntityDefinition.BASE_FOLDER_DN, ctx.getFilter(), "Insufficient privilege to query Applications"));
      AttrFilter filter = ctx.getFilter();
      Map<ApplicationIdX, GlobalApplicationEntitlementIdX> app2GaeMap;
      Set<String> accessibleGAECNs;
      // Federation data is loaded only when federation is initialized and the caller has
      // FEDERATED_LDAP_VIEW on some folder.
      if (FederationUtil.isPodFederationInitialized()
            && PermissionUtil.checkPrivilegeOnAnyFolder(ctx, AdminPrivilege.FEDERATED_LDAP_VIEW)) {

         app2GaeMap = GlobalAssignmentUtil.getLocalApplicationToGaeMap(ctx.getDALContext());

         final GlobalApplicationEntitlementManager gaeMgr = new GlobalApplicationEntitlementManager(
               ctx);
         accessibleGAECNs = gaeMgr.listGlobalApplicationEntitlements();
      } else {
         // Without federation data, a null-value entitlement filter becomes a no-op and a non-null
         // one yields no results, once the walker's own checks pass.
         app2GaeMap = Collections.emptyMap();
         accessibleGAECNs = Collections.emptySet();
      }

      // Stored on the query context so buildResult can read both per record without querying
      // again.
      ctx.setQueryObject(QUERY_CTX_APPID_2_GAEID_MAP, app2GaeMap);
      ctx.setQueryObject(QUERY_CTX_ACCESSIBLE_GAECN_SET, accessibleGAECNs);

      final ApplicationInfoAttrFilterWalker filterTransform = new ApplicationInfoAttrFilterWalker(ctx, app2GaeMap);
      filter = filterTransform.transform(filter);
      ctx.setFilter(filter);
      // The icon map and session mapping are built once per query rather than once per record.
      ctx.setQueryObject(APP_TO_CUSTOMIZED_ICON_MAP, createApplicationToCustomizedIconMap(ctx));
      applicationManagerUtil = new ApplicationManagerUtil(ctx);
      userSessionMapping = applicationManagerUtil.getApplicationUserMapping();
   }

   /**
    * Builds one ApplicationInfo per record: the id comes from the object id, and attributes are
    * read through APPLICATION_UTIL. Only the execution target that matches SOURCE_TYPE is kept.
    */
   @Override
   protected ApplicationInfo buildResult(final QueryContext context, final DALPartialObject po) {
      final ApplicationInfo applicationInfo = new ApplicationInfo();
      final ApplicationIdX idX = new ApplicationIdX(po.getObjectId());
      applicationInfo.setId(idX);
      APPLICATION_UTIL.read(applicationInfo, ApplicationEntityDefinition.APPLICATION_ENTITY, po);
      // SOURCE_TYPE 1 keeps the desktop and clears the farm; any other value keeps the farm and
      // clears the desktop.
      if (po.<Integer>get(ApplicationEntityDefinition.SOURCE_TYPE) == 1) {
         applicationInfo.executionData.farm = null;
      } else {
         applicationInfo.executionData.desktop = null;
      }
      // Older API versions don't support VDI apps and there is no object in the inventory for this farmId,
      // so return a dummy farm id
      if (applicationInfo.executionData.farm == null) {
         String clientApiVersion = context.getClientApiVersion();
         if (unsupportedApiVersionsForVdiApps.contains(clientApiVersion)) {
            applicationInfo.executionData.farm = new FarmIdX("DUMMY_FARM_ID");
         }
      }

      // At most one customized icon is attached, because the map holds a single icon per
      // application.
      if (context.getQueryObject(APP_TO_CUSTOMIZED_ICON_MAP).containsKey(idX)) {
         ApplicationIconId[] iconIds = {context.getQueryObject(APP_TO_CUSTOMIZED_ICON_MAP).get(idX)};
         applicationInfo.customizedIcons = iconIds;
      }

      // The entitlement is shown only when the application is mapped and the caller can access
      // that entitlement's id.
      final GlobalApplicationEntitlementIdX gaeIdX = context.getQueryObject(QUERY_CTX_APPID_2_GAEID_MAP).get(
            idX);
      if (gaeIdX != null && context.getQueryObject(QUERY_CTX_ACCESSIBLE_GAECN_SET).contains(
            gaeIdX.getInternalId())) {
         applicationInfo.data.globalApplicationEntitlement = gaeIdX;
      }
      // Looks up the user count by the application's display name, which is the key
      // getApplicationUserMapping builds from session application names.
      applicationInfo.runtimeData = applicationManagerUtil.buildApplicationRuntimeData(userSessionMapping,
         applicationInfo.data.name);
      applicationInfo.data.avApplicationPackageGuid = po.get(ApplicationEntityDefinition.AVM_APP_GUID);
      return applicationInfo;
   }

   /**
    * Scans icon records whose icon source is "BROKER" (ignoring case) and maps every application
    * id an icon lists to that icon. If two icons list the same application, the one iterated last
    * wins.
    */
   private Map<ApplicationIdX, ApplicationIconId> createApplicationToCustomizedIconMap(final QueryContext context) {
      final DALObjectStore iconObjectStore = ApplicationIconEntityDefinition.APPLICATION_ICON_ENTITY.getObjectStore(context.getDALContext());
      final AttrFilter filter = AttrFilter.EqualsIgnoreCase(ApplicationIconEntityDefinition.BASE_ICONSOURCE, "BROKER");

      final Map<ApplicationIdX, ApplicationIconId> appToIconMap = new HashMap<ApplicationIdX, ApplicationIconId>();
      try (DALPagedResult result = iconObjectStore.filter(filter)) {
         for (final DALPartialObject po : result) {
            final Set<ApplicationId> applications = po.get(ApplicationIconEntityDefinition.APPLICATION_IDS);
            // Icon records with no application ids add no entries.
            if (applications != null) {
               final ApplicationIconId iconId = new ApplicationIconIdX(ApplicationIconType.Application, po.getObjectId());
               for (Iterator<ApplicationId> it = applications.iterator(); it.hasNext(); ) {
                  appToIconMap.put(new ApplicationIdX(it.next()), iconId);
               }
            }
         }
      }
      return appToIconMap;

   }
}
