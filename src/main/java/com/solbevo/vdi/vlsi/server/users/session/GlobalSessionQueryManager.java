/*
 * Runs paged queries and per-pod counts over sessions, choosing a federated or a local data source
 * for each request. Both entry points, queryBySpec and getCountWithSpec, follow the same order:
 * permission and federation checks, a spec check allowing at most one selector field, conversion
 * into a GlobalSessionQueryFilter, existence checks of every referenced id against its object
 * store, then applyQueryConstraints and scope resolution. Queries become a GlobalSessionQuery that
 * loads and sorts its full result list on construction and is kept in the inherited queryStore to
 * hand out pages; counts are returned directly. The deprecated methods only fill a spec and reuse
 * these paths.
 */
package com.solbevo.vdi.vlsi.server.users.session;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PodId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.query.QueryResults;
import com.solbevo.vdi.vlsi.binding.vdi.users.GlobalSessionQueryService.CountSpec;
import com.solbevo.vdi.vlsi.binding.vdi.users.GlobalSessionQueryService.PodSessionCounter;
import com.solbevo.vdi.vlsi.binding.vdi.users.GlobalSessionQueryService.QuerySpec;
import com.solbevo.vdi.vlsi.binding.vdi.users.Session.SessionGlobalSummaryView;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.QueryIdX;
import com.solbevo.vdi.vlsi.server.federation.FederationUtil;
import com.solbevo.vdi.vlsi.server.federation.GlobalDataEntityDefinition;
import com.solbevo.vdi.vlsi.server.query.AbstractQueryManager;
import com.solbevo.vdi.vlsi.server.query.Query;
import com.solbevo.vdi.vlsi.server.resources.DesktopEntityDefinition;
import com.solbevo.vdi.vlsi.server.users.ADUserOrGroupManager;
import com.solbevo.vdi.vlsi.server.users.session.GlobalSessionQueryUtils.GlobalSessionQueryFilter;
import com.solbevo.vdi.vlsi.server.users.session.GlobalSessionQueryUtils.SessionQueryScope;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is a stateless object so can be recreated in each service
 *
 */
public class GlobalSessionQueryManager extends AbstractQueryManager {

   private ViewAPIContext ctx;
   private final DALObjectStore geStore;
   private final DALObjectStore gaeStore;
   private final DALObjectStore podStore;
   private final DALObjectStore poolStore;
   private final ADUserOrGroupManager adUserMan;

   public GlobalSessionQueryManager(ViewAPIContext ctx) {
      super(ctx);
      this.ctx = ctx;
      // All the stores are taken from the same DAL context as ctx, so lookups in validateFilters
      // use that request's context.
      geStore = GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.GE_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      gaeStore = GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      podStore = GlobalDataEntityDefinition.PodEntityDefinition.POD_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      // The desktop filter is checked against the desktop entitlement store, not against a
      // separate pool store.
      poolStore = DesktopEntityDefinition.LDAP_DESKTOP_SV_ENTITLEMENT_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      this.adUserMan = new ADUserOrGroupManager(ctx);
   }

   private QueryResults run(GlobalSessionQueryFilter filters) {
      // The quota is checked before the query is built, because the GlobalSessionQuery constructor
      // already fetches and sorts the full result list; once the quota is exceeded, that work is
      // never done.
      queryStore.checkQuota();
      GlobalSessionQuery query = new GlobalSessionQuery(ctx, filters);
      queryStore.store(query);
      // Only the first page is returned here; the query stays in queryStore under its id, holding
      // its offset for the pages that follow.
      return createQueryResults(query.getNext(), query.getQueryId());
   }

   /**
    * Each filter that is set must name an existing object; an ObjectNotFound from the store is
    * turned into an entity-not-found fault that carries the offending id, and the first missing id
    * stops the check.
    */
   private void validateFilters(GlobalSessionQueryFilter filters) {

      if (filters.userOrGroupIdX != null) {
         // this will throw error if user can't be found
         adUserMan.getBase(filters.userOrGroupIdX);
      }

      if (filters.geIdX != null) {
         try {
            geStore.get(filters.geIdX.getInternalId());
         } catch (ObjectNotFound onf) {
            throw FaultUtil.createEntityNotFound(filters.geIdX, "GlobalEntitlementId does not exist");
         }
      }

      if (filters.gaeIdX != null) {
         try {
            gaeStore.get(filters.gaeIdX.getInternalId());
         } catch (ObjectNotFound onf) {
            throw FaultUtil.createEntityNotFound(filters.gaeIdX, "GlobalApplicationEntitlementId does not exist");
         }
      }

      if (filters.brokeringPodIdX != null) {
         try {
            podStore.get(filters.brokeringPodIdX.getInternalId());
         } catch (ObjectNotFound onf) {
            throw FaultUtil.createEntityNotFound(filters.brokeringPodIdX, "Brokering PodId does not exist");
         }
      }

      // Hosting and brokering pod filters are both looked up in podStore; only the message tells
      // them apart.
      if (filters.hostingPodIdX != null) {
         try {
            podStore.get(filters.hostingPodIdX.getInternalId());
         } catch (ObjectNotFound onf) {
            throw FaultUtil.createEntityNotFound(filters.hostingPodIdX, "PodId does not exist");
         }
      }
      if (filters.desktopIdX != null) {
         try {
            poolStore.get(filters.desktopIdX.getInternalId());
         } catch (ObjectNotFound onf) {
            throw FaultUtil.createEntityNotFound(filters.desktopIdX, "Desktop does not exist");
         }
      }
   }

   public QueryResults queryBySpec(QuerySpec querySpec) {
      // The permission and federation checks come first, so an unauthorised caller or an
      // uninitialised federation fails before any spec validation or store lookup.
      FederationUtil.enforcePermissionOnAnyFolder(ctx, AdminPrivilege.FEDERATED_SESSIONS_VIEW);
      FederationUtil.enforcePodFederationInitialized();
      validateQuerySpec(querySpec);
      GlobalSessionQueryUtils.GlobalSessionQueryFilter filters = new GlobalSessionQueryUtils.GlobalSessionQueryFilter(querySpec);
      validateFilters(filters);
      // Passing true here and false from getCountWithSpec is the only difference in how the two
      // paths prepare their filters.
      filters.applyQueryConstraints(true);
      return run(filters);
   }

   /**
    * @deprecated in favor of queryBySpec
    */
   @Deprecated
   public QueryResults queryByBrokeringPod(
         PodId brokeringPodId,
         GlobalEntitlementId geId,
         String sortBy,
         Boolean sortDescending,
         Integer maxPageSize) {
      // The old positional arguments are mapped onto a QuerySpec with exactly one selector plus an
      // optional global entitlement, so they go through the same validation as queryBySpec.
      QuerySpec querySpec = new QuerySpec();
      querySpec.globalEntitlement = geId;
      querySpec.sortBy = sortBy;
      querySpec.sortDescending = sortDescending;
      querySpec.maxPageSize = maxPageSize;
      querySpec.brokeringPod = brokeringPodId;
      return queryBySpec(querySpec);
   }

   /**
    * @deprecated in favor of queryBySpec
    */
   @Deprecated
   public QueryResults queryByPod(
         PodId podId,
         GlobalEntitlementId geId,
         String sortBy,
         Boolean sortDescending,
         Integer maxPageSize) {
      QuerySpec querySpec = new QuerySpec();
      querySpec.globalEntitlement = geId;
      querySpec.sortBy = sortBy;
      querySpec.sortDescending = sortDescending;
      querySpec.maxPageSize = maxPageSize;
      querySpec.pod = podId;
      return queryBySpec(querySpec);
   }

   /**
    * @deprecated in favor of queryBySpec
    */
   @Deprecated
   public QueryResults queryByUser(
         UserOrGroupId userId,
         GlobalEntitlementId geId,
         String sortBy,
         Boolean sortDescending,
         Integer maxPageSize) {
      QuerySpec querySpec = new QuerySpec();
      querySpec.globalEntitlement = geId;
      querySpec.sortBy = sortBy;
      querySpec.sortDescending = sortDescending;
      querySpec.maxPageSize = maxPageSize;
      querySpec.user = userId;
      return queryBySpec(querySpec);
   }

   /**
    * @deprecated in favor of queryBySpec
    */
   @Deprecated
   public QueryResults queryByDesktop(
         DesktopId poolId,
         GlobalEntitlementId geId,
         String sortBy,
         Boolean sortDescending,
         Integer maxPageSize) {
      QuerySpec querySpec = new QuerySpec();
      querySpec.globalEntitlement = geId;
      querySpec.sortBy = sortBy;
      querySpec.sortDescending = sortDescending;
      querySpec.maxPageSize = maxPageSize;
      querySpec.desktop = poolId;
      return queryBySpec(querySpec);
   }

   public PodSessionCounter[] getCountWithSpec(CountSpec countSpec) {
      FederationUtil.enforcePermissionOnAnyFolder(ctx, AdminPrivilege.FEDERATED_SESSIONS_VIEW);
      FederationUtil.enforcePodFederationInitialized();
      validateCountSpec(countSpec);
      GlobalSessionQueryUtils.GlobalSessionQueryFilter filters = new GlobalSessionQueryUtils.GlobalSessionQueryFilter(countSpec);
      validateFilters(filters);
      filters.applyQueryConstraints(false);
      // Scope is resolved only after validation and applyQueryConstraints, so it reflects the
      // adjusted filters; Federated and Local each use their own session source, and anything else
      // becomes an invalid-query fault.
      SessionQueryScope scope = filters.resolve();

      List<PodSessionCounter> counters;
      switch (scope) {
         case Federated: {
            GlobalScopeSession globalSession = new GlobalScopeSession(ctx);
            counters = globalSession.getGlobalSessionCount(filters);
            break;
         }
         case Local: {
            LocalScopeSession localSession = new LocalScopeSession(ctx);
            counters = localSession.getGlobalSessionCount(filters);
            break;
         }
         case Invalid: {
            throw FaultUtil.createInvalidQuery("Session query resolved to an invalid scope for filters: %s", filters.toString());
         }
         default: {
            throw FaultUtil.createInvalidQuery("Unable to determine session query scope for filters: %s", filters.toString());
         }
      }
      // The list from either scope is copied into a new array sized to match.
      return counters.toArray(new PodSessionCounter[counters.size()]);
   }

   /**
    * @deprecated in favor of getCountWithSpec
    */
   @Deprecated
   public PodSessionCounter[] getCount(
         UserOrGroupId userId,
         PodId podId,
         PodId brokeringPodId,
         GlobalEntitlementId geId) {
      // Unlike the other deprecated methods, this one may set user, pod and brokeringPod together;
      // if more than one is non-null, validateCountSpec rejects the request.
      CountSpec spec = new CountSpec();
      spec.user = userId;
      spec.pod = podId;
      spec.brokeringPod = brokeringPodId;
      spec.globalEntitlement = geId;
      return getCountWithSpec(spec);
   }

   private void validateCountSpec(CountSpec countSpec) {

      // Zero or one of the five selector fields may be set; for example user and pod both set
      // gives a count of 2 and an invalid-request fault.
      int queryableFieldsCount = getCountOfNonNullValues(
            countSpec.user,
            countSpec.brokeringPod,
            countSpec.pod,
            countSpec.desktop,
            countSpec.clientName);
      if (queryableFieldsCount > 1) {
         throw FaultUtil.createInvalidRequest("At most one of user, pod, brokeringPod, desktop and clientName values can be set to non null, querying by multiple fields is not supported.");
      }

      // The two entitlement kinds exclude each other, but either may be combined with one selector
      // field.
      if (countSpec.globalEntitlement != null && countSpec.globalApplicationEntitlement != null) {
         throw FaultUtil.createInvalidRequest("Both desktop global entitlement and global application entitlement cannot be set to non null value, only one of them can be set to non null value or both can be null.");
      }
   }

   /**
    * Counts the non-null arguments; with no arguments the result is 0.
    */
   private int getCountOfNonNullValues(Object... values) {
      int count = 0;
      for (Object value : values) {
         if (value != null) {
            count++;
         }
      }
      return count;
   }

   private void validateQuerySpec(QuerySpec querySpec) {

      // Same rule as for counts: a spec with no selector gives 0 and passes, while two selectors
      // give 2 and fail.
      int queryableFieldsCount = getCountOfNonNullValues(
            querySpec.user,
            querySpec.brokeringPod,
            querySpec.pod,
            querySpec.desktop,
            querySpec.clientName);
      if (queryableFieldsCount > 1) {
         throw FaultUtil.createInvalidRequest("Exactly one of user, pod, brokeringPod, desktop and clientName value can be set to non null, querying by multiple fields is not supported.");
      }

      if (querySpec.globalEntitlement != null && querySpec.globalApplicationEntitlement != null) {
         throw FaultUtil.createInvalidRequest("Both desktop global entitlement and global application entitlement cannot be set to non null value, only one of them can be set to non null value or both can be null.");
      }
   }

   /**
    * Holds a fully materialised, possibly sorted result list and a cursor into it; each getNext
    * call copies one page and moves the cursor forward, so pages come out in order and are not
    * repeated.
    */
   private static class GlobalSessionQuery implements Query {

      private static final Logger log = Logger.getLogger(GlobalSessionQuery.class);
      /**
       * The query type is the WSDL name of SessionGlobalSummaryView, computed once per class load
       * and given to every QueryIdX this class creates.
       */
      private static final String QUERY_TYPE = VmodlTypeMap.Factory.getTypeMap().getVmodlType(SessionGlobalSummaryView.class).getWsdlName();
      private final ViewAPIContext ctx;
      private final QueryIdX queryId = new QueryIdX(QUERY_TYPE);
      private final GlobalSessionQueryFilter filters;
      private List<SessionGlobalSummaryView> resultSet;
      private int currentOffset;

      public GlobalSessionQuery(ViewAPIContext ctx, GlobalSessionQueryFilter filters) {
         this.ctx = ctx;
         this.filters = filters;
         // query() runs inside the constructor, so a scope or fetch failure throws here and run
         // never stores the query.
         query();
         currentOffset = 0;
         if (log.isDebugEnabled()) {
            log.debug("GlobalSessionQuery query result set created, size: " + resultSet.size()
                  + ", starting offset: " + currentOffset + ", maxPageSize: " + filters.getMaxPageSize()
                  + ", sortBy: " + filters.getSortBy() + ", sortDescending: " + filters.getSortDescending());
         }
      }

      @Override
      public QueryIdX getQueryId() {
         return queryId;
      }

      @Override
      public Results getNext() {
         // startingOffset records the cursor before this page, so the caller can see where the
         // page began.
         Results qr = new Results();
         qr.startingOffset = currentOffset;

         Integer maxPageSize = filters.getMaxPageSize();
         // Example: with no page size and 2500 results, calls return 1000, 1000 and 500 items with
         // remainingCount 1500, 1000 and 0, and a fourth call returns no items.
         if (maxPageSize == null) {
            // 1000 is the maximum page size if maxPageSize is not set in query spec
            maxPageSize = 1000;
         } else {
            // ensure max page size is NOT greater than 1000
            maxPageSize = Math.min(maxPageSize, 1000);
         }
         // When the cursor has reached the end, or the requested page size is 0 or negative,
         // resultSize is not positive and the Results go back with only startingOffset set,
         // leaving results and remainingCount at their defaults.
         int resultSize = Math.min(maxPageSize, resultSet.size() - currentOffset);
         if (resultSize <= 0) {
            return qr;
         } else {
            qr.results = new ArrayList<>(resultSize);
            for (int i = 0; i < resultSize; i++) {
               // The post-increment advances the shared cursor as each item is copied, so after
               // the loop it already points at the next page's first item.
               qr.results.add(resultSet.get(currentOffset++));
            }
         }
         qr.remainingCount = resultSet.size() - currentOffset;
         return qr;
      }

      @Override
      public void close() {
         // Drops the reference to the result list so the loaded sessions can be released.
         resultSet = null;
      }

      private void query() {
         // Uses the same scope choice as getCountWithSpec, so a query and a count with equal
         // filters read from the same source.
         SessionQueryScope scope = filters.resolve();
         switch (scope) {
            case Federated: {
               GlobalScopeSession globalSession = new GlobalScopeSession(ctx);
               resultSet = globalSession.queryGlobalSummaryView(filters);
               break;
            }
            case Local: {
               LocalScopeSession localSession = new LocalScopeSession(ctx);
               resultSet = localSession.queryGlobalSummaryView(filters);
               break;
            }
            case Invalid: {
               throw FaultUtil.createInvalidQuery("Session query resolved to an invalid scope for filters: %s", filters.toString());
            }
            default: {
               throw FaultUtil.createInvalidQuery("Unable to determine session query scope for filters: %s", filters.toString());
            }
         }
         if (filters.getSortBy() != null) {
            // Sorting happens once here, not per page, so every page reflects one ordering; a null
            // sortDescending counts as ascending, and with no sortBy the source order is kept.
            Collections.sort(resultSet, new GlobalSessionQueryUtils.GlobalSessionSummaryViewSorter(filters.getSortBy(), (filters.getSortDescending() == null) ? false : filters.getSortDescending()));
         }
      }
   }
}
