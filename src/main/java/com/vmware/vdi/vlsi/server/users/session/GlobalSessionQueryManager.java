/*
 * Answers federated session queries and per-pod session counts. Both spec-based entry points run
 * the same steps in order: require the FEDERATED_SESSIONS_VIEW privilege, require pod federation
 * to be initialized, check the spec's shape, build a GlobalSessionQueryFilter, confirm every
 * referenced entity exists in its DAL store, apply query constraints, then resolve the filter to a
 * Federated or Local scope, which selects GlobalScopeSession or LocalScopeSession. Queries fetch
 * and sort their full result set up front, are kept in the inherited query store and hand out
 * pages through GlobalSessionQuery; counts are returned at once. Deprecated methods fill a spec
 * and call the spec-based method.
 */
package com.vmware.vdi.vlsi.server.users.session;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryResults;
import com.vmware.vdi.vlsi.binding.vdi.users.GlobalSessionQueryService;
import com.vmware.vdi.vlsi.binding.vdi.users.Session;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.QueryIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition;
import com.vmware.vdi.vlsi.server.query.AbstractQueryManager;
import com.vmware.vdi.vlsi.server.query.Query;
import com.vmware.vdi.vlsi.server.resources.DesktopEntityDefinition;
import com.vmware.vdi.vlsi.server.users.ADUserOrGroupManager;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The GlobalSessionQueryManager class implements methods that can be used to query sessions on pod federation
 *
 */
public class GlobalSessionQueryManager extends AbstractQueryManager {

   /**
    * Used for the permission checks and handed to every GlobalSessionQuery and scope session this
    * manager creates.
    */
   private ViewAPIContext ctx;
   /**
    * These stores are read only by validateFilters, as existence checks for the ids named in a
    * filter.
    */
   private final DALObjectStore geStore;
   private final DALObjectStore gaeStore;
   /**
    * Serves both the brokering pod and the hosting pod checks.
    */
   private final DALObjectStore podStore;
   private final DALObjectStore poolStore;
   private final ADUserOrGroupManager adUserMan;

   public GlobalSessionQueryManager(final ViewAPIContext ctx) {
      super(ctx);
      this.ctx = ctx;
      // Each store is bound to the DAL context of this request's ctx, so lookups run under that
      // context.
      this.geStore = GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.GE_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      this.gaeStore = GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      this.podStore = GlobalDataEntityDefinition.PodEntityDefinition.POD_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      this.poolStore = DesktopEntityDefinition.LDAP_DESKTOP_SV_ENTITLEMENT_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      this.adUserMan = new ADUserOrGroupManager(ctx);
   }

   /**
    * checkQuota is called before the query object is built, and building it already fetches and
    * sorts every matching session; store then keeps the query so its later pages can be fetched by
    * query id.
    */
   private QueryResults run(final GlobalSessionQueryUtils.GlobalSessionQueryFilter filters) {
      this.queryStore.checkQuota();
      final GlobalSessionQuery query = new GlobalSessionQuery(this.ctx, filters);
      this.queryStore.store(query);
      // Only the first page goes back now, tagged with the query id under which the rest stay in
      // the store.
      return createQueryResults(query.getNext(), query.getQueryId());
   }

   /**
    * Validate filters in terms of the existence of related entities other than the session related entities
    *
    * @param filters
    */
   private void validateFilters(final GlobalSessionQueryUtils.GlobalSessionQueryFilter filters) {
      // validate if the user id is valid
      if (filters.userOrGroupIdX != null) {
         // The returned base is discarded; the call serves only as the existence check for the
         // user or group.
         adUserMan.getBase(filters.userOrGroupIdX);
      }

      // validate if the global entitlement exists
      if (filters.geIdX != null) {
         try {
            // The fetched object is unused; ObjectNotFound is turned into an entity-not-found
            // fault that names the missing id.
            this.geStore.get(filters.geIdX.getInternalId());
         } catch (final ObjectNotFound onf) {
            throw FaultUtil.createEntityNotFound(filters.geIdX, "GlobalEntitlementId does not exist");
         }
      }

      // validate if the global application entitlement exists
      if (filters.gaeIdX != null) {
         try {
            this.gaeStore.get(filters.gaeIdX.getInternalId());
         } catch (final ObjectNotFound onf) {
            throw FaultUtil.createEntityNotFound(filters.gaeIdX, "GlobalApplicationEntitlementId does not exist");
         }
      }

      // validate if the brokering pod exists
      if (filters.brokeringPodIdX != null) {
         try {
            this.podStore.get(filters.brokeringPodIdX.getInternalId());
         } catch (final ObjectNotFound onf) {
            throw FaultUtil.createEntityNotFound(filters.brokeringPodIdX, "Brokering PodId does not exist");
         }
      }

      // validate if the pod exists
      if (filters.hostingPodIdX != null) {
         try {
            this.podStore.get(filters.hostingPodIdX.getInternalId());
         } catch (final ObjectNotFound onf) {
            throw FaultUtil.createEntityNotFound(filters.hostingPodIdX, "PodId does not exist");
         }
      }

      // validate if the desktop exists
      if (filters.desktopIdX != null) {
         try {
            // A desktop id is checked against the desktop entitlement store held in poolStore.
            this.poolStore.get(filters.desktopIdX.getInternalId());
         } catch (final ObjectNotFound onf) {
            throw FaultUtil.createEntityNotFound(filters.desktopIdX, "Desktop does not exist");
         }
      }
   }

   /**
    * Generating query based on the querySpec
    *
    * @param querySpec
    * @return QueryResults
    */
   public QueryResults queryBySpec(final GlobalSessionQueryService.QuerySpec querySpec) {
      // The permission check comes first, so a caller without the privilege gets a permission
      // fault whatever the spec contains.
      FederationUtil.enforcePermissionOnAnyFolder(ctx, AdminPrivilege.FEDERATED_SESSIONS_VIEW);
      FederationUtil.enforcePodFederationInitialized();
      // Shape checks run before the filter is built and before any store lookup.
      validateQuerySpec(querySpec);

      final GlobalSessionQueryUtils.GlobalSessionQueryFilter filters =
         new GlobalSessionQueryUtils.GlobalSessionQueryFilter(querySpec);
      // Entity lookups happen before constraints are applied, so a missing id fails here rather
      // than during the query.
      validateFilters(filters);
      // The count path passes false here instead of true; the flag is the only difference in how
      // the two paths prepare filters.
      filters.applyQueryConstraints(true);
      return run(filters);
   }

   /**
    * @deprecated
    * @param brokeringPod
    * @param globalEntitlement
    * @param sortBy
    * @param sortDescending
    * @param maxPageSize
    * @return QueryResults
    */
   @Deprecated
   public QueryResults queryByBrokeringPod(final PodId brokeringPod, final GlobalEntitlementId globalEntitlement,
         final String sortBy, final Boolean sortDescending, final Integer maxPageSize) {
      // Every other spec field stays null, so only the brokering pod and global entitlement
      // filters can be set through this method.
      final GlobalSessionQueryService.QuerySpec querySpec = new GlobalSessionQueryService.QuerySpec();
      querySpec.globalEntitlement = globalEntitlement;
      querySpec.sortBy = sortBy;
      querySpec.sortDescending = sortDescending;
      querySpec.maxPageSize = maxPageSize;
      querySpec.brokeringPod = brokeringPod;
      return queryBySpec(querySpec);
   }

   /**
    * @deprecated
    * @param podId
    * @param globalEntitlement
    * @param sortBy
    * @param sortDescending
    * @param maxPageSize
    * @return QueryResults
    */
   @Deprecated
   public QueryResults queryByPod(final PodId podId, final GlobalEntitlementId globalEntitlement, final String sortBy,
         final Boolean sortDescending, final Integer maxPageSize) {
      final GlobalSessionQueryService.QuerySpec querySpec = new GlobalSessionQueryService.QuerySpec();
      querySpec.globalEntitlement = globalEntitlement;
      querySpec.sortBy = sortBy;
      querySpec.sortDescending = sortDescending;
      querySpec.maxPageSize = maxPageSize;
      // The pod id goes into the spec's pod field, which is a different filter from brokeringPod.
      querySpec.pod = podId;
      return queryBySpec(querySpec);
   }

   /**
    * @deprecated
    * @param user
    * @param globalEntitlement
    * @param sortBy
    * @param sortDescending
    * @param maxPageSize
    * @return QueryResults
    */
   @Deprecated
   public QueryResults queryByUser(final UserOrGroupId user, final GlobalEntitlementId globalEntitlement,
         final String sortBy, final Boolean sortDescending, final Integer maxPageSize) {
      final GlobalSessionQueryService.QuerySpec querySpec = new GlobalSessionQueryService.QuerySpec();
      querySpec.globalEntitlement = globalEntitlement;
      querySpec.sortBy = sortBy;
      querySpec.sortDescending = sortDescending;
      querySpec.maxPageSize = maxPageSize;
      // The user id is checked later by validateFilters through ADUserOrGroupManager.getBase.
      querySpec.user = user;
      return queryBySpec(querySpec);
   }

   /**
    * @deprecated
    * @param desktop
    * @param globalEntitlement
    * @param sortBy
    * @param sortDescending
    * @param maxPageSize
    * @return QueryResults
    */
   @Deprecated
   public QueryResults queryByDesktop(final DesktopId desktop, final GlobalEntitlementId globalEntitlement,
         final String sortBy, final Boolean sortDescending, final Integer maxPageSize) {
      final GlobalSessionQueryService.QuerySpec querySpec = new GlobalSessionQueryService.QuerySpec();
      querySpec.globalEntitlement = globalEntitlement;
      querySpec.sortBy = sortBy;
      querySpec.sortDescending = sortDescending;
      querySpec.maxPageSize = maxPageSize;
      // The desktop id is checked later against poolStore by validateFilters.
      querySpec.desktop = desktop;
      return queryBySpec(querySpec);
   }

   /**
    * Get session counts per pod for the given count specification
    *
    * @param countSpec
    * @return PodSessionCounter
    */
   public GlobalSessionQueryService.PodSessionCounter[] getCountWithSpec(
         final GlobalSessionQueryService.CountSpec countSpec) {
      // check if user has permission to issue this api
      FederationUtil.enforcePermissionOnAnyFolder(ctx, AdminPrivilege.FEDERATED_SESSIONS_VIEW);
      // Same check order as queryBySpec: privilege, federation state, spec shape, entity
      // existence, constraints.
      FederationUtil.enforcePodFederationInitialized();
      validateCountSpec(countSpec);

      final GlobalSessionQueryUtils.GlobalSessionQueryFilter filters =
         new GlobalSessionQueryUtils.GlobalSessionQueryFilter(countSpec);
      validateFilters(filters);
      filters.applyQueryConstraints(false);

      // The scope chooses which session class computes the counts; the count path uses no query
      // store or paging.
      final GlobalSessionQueryUtils.SessionQueryScope scope = filters.resolve();
      final List<GlobalSessionQueryService.PodSessionCounter> counters;
      // Only Federated and Local produce counters; Invalid and any other value both end in an
      // invalid-query fault carrying the filter text.
      switch (scope) {
         case Federated:
            final GlobalScopeSession globalSession = new GlobalScopeSession(this.ctx);
            counters = globalSession.getGlobalSessionCount(filters);
            break;
         case Local:
            final LocalScopeSession localSession = new LocalScopeSession(this.ctx);
            counters = localSession.getGlobalSessionCount(filters);
            break;
         case Invalid:
            throw FaultUtil.createInvalidQuery("Session query resolved to an invalid scope for filters: %s",
               filters.toString());
         default:
            throw FaultUtil.createInvalidQuery("Unable to determine session query scope for filters: %s",
               filters.toString());
      }

      // Converts the list into the array type the service returns.
      return counters.toArray(new GlobalSessionQueryService.PodSessionCounter[counters.size()]);
   }

   /**
    * Get session count for a user
    *
    * @deprecated
    * @param user
    * @param pod
    * @param remotePod
    * @param globalEntitlement
    * @return PodSessionCounter
    */
   @Deprecated
   public GlobalSessionQueryService.PodSessionCounter[] getCount(final UserOrGroupId user, final PodId pod,
         final PodId remotePod, final GlobalEntitlementId globalEntitlement) {
      // Because user, pod and remotePod can all be passed here, supplying more than one of them
      // makes validateCountSpec reject the request.
      final GlobalSessionQueryService.CountSpec spec = new GlobalSessionQueryService.CountSpec();
      spec.user = user;
      spec.pod = pod;
      // The caller's remotePod becomes the spec's brokeringPod filter.
      spec.brokeringPod = remotePod;
      spec.globalEntitlement = globalEntitlement;

      return getCountWithSpec(spec);
   }

   /**
    * Validate a given count specification
    *
    * @param countSpec
    */
   private void validateCountSpec(final GlobalSessionQueryService.CountSpec countSpec) {
      // at most one value can be set to non null in user, brokering pod, pod,
      // desktop and client values
      final int queryableFieldsCount = getCountOfNonNullValues(countSpec.user, countSpec.brokeringPod, countSpec.pod,
         countSpec.desktop, countSpec.clientName);
      // For example, user and pod both set gives a count of 2 and is rejected; all five null gives
      // 0 and passes.
      if (queryableFieldsCount > 1) {
         throw FaultUtil.createInvalidRequest(
            "At most one of user, pod, brokeringPod, desktop and clientName values can be set to non null, " +
            "querying by multiple fields is not supported.");
      }

      // at most one of global entitlement and global application entitlement
      // can be non null
      if ((countSpec.globalEntitlement != null) && (countSpec.globalApplicationEntitlement != null)) {
         throw FaultUtil.createInvalidRequest(
            "Both desktop global entitlement and global application entitlement cannot be set to non null value, " +
            "only one of them can be set to non null value or both can be null.");
      }
   }

   /**
    * Get the count of non null values in a sequence of objects
    *
    * @param values
    * @return the count of non null values
    */
   private int getCountOfNonNullValues(final Object... values) {
      // For example, (user, null, pod, null, null) counts 2; an empty argument list counts 0.
      int count = 0;

      for (final Object value : values) {
         if (value != null) {
            count++;
         }
      }

      return count;
   }

   /**
    * Validate the given QuerySpec
    *
    * @param querySpec
    */
   private void validateQuerySpec(final GlobalSessionQueryService.QuerySpec querySpec) {
      // at most one value can be set to non null in user, brokering pod, pod,
      // desktop and client values
      final int queryableFieldsCount = getCountOfNonNullValues(querySpec.user, querySpec.brokeringPod, querySpec.pod,
         querySpec.desktop, querySpec.clientName);
      // A count of 0 passes this check, so a spec with none of these five fields set is accepted.
      if (queryableFieldsCount > 1) {
         throw FaultUtil.createInvalidRequest(
            "Exactly one of user, pod, brokeringPod, desktop and clientName value can be set to non null, " +
            "querying by multiple fields is not supported.");
      }

      // at most one of global entitlement and global application entitlement
      // can be non null
      if ((querySpec.globalEntitlement != null) && (querySpec.globalApplicationEntitlement != null)) {
         throw FaultUtil.createInvalidRequest(
            "Both desktop global entitlement and global application entitlement cannot be set to non null value, " +
            "only one of them can be set to non null value or both can be null.");
      }
   }

   /**
    * Query result specification for the GlobalSessionQueryManager.queryBySpec method
    *
    */
   private static class GlobalSessionQuery implements Query {
      /**
       * Holds the whole result set in memory from construction; getNext moves a cursor forward
       * through it and close drops the list.
       */
      private static final Logger log = Logger.getLogger(GlobalSessionQuery.class);

      /**
       * The WSDL name of SessionGlobalSummaryView, used as the type of this query's QueryIdX.
       */
      private static final String QUERY_TYPE = VmodlTypeMap.Factory.getTypeMap().getVmodlType(
         Session.SessionGlobalSummaryView.class).getWsdlName();

      private final ViewAPIContext ctx;
      private final QueryIdX queryId = new QueryIdX(QUERY_TYPE);
      private final GlobalSessionQueryUtils.GlobalSessionQueryFilter filters;

      private List<Session.SessionGlobalSummaryView> resultSet;
      /**
       * Index of the next result to hand out; it only moves forward.
       */
      private int currentOffset;

      public GlobalSessionQuery(final ViewAPIContext ctx,
            final GlobalSessionQueryUtils.GlobalSessionQueryFilter filters) {
         this.ctx = ctx;
         this.filters = filters;

         // The fetch and sort run inside the constructor, so a scope fault is thrown before the
         // query object exists and before run can store it.
         query();
         this.currentOffset = 0;

         // The guard skips building the message when debug logging is off.
         if (log.isDebugEnabled()) {
            log.debug("GlobalSessionQuery query result set created, size: " + resultSet.size() + ", " +
               "starting offset: " + this.currentOffset + ", maxPageSize: " + filters.getMaxPageSize() + ", " +
               "sortBy: " + filters.getSortBy() + ", sortDescending: " + filters.getSortDescending());
         }
      }

      @Override
      public QueryIdX getQueryId() {
         return queryId;
      }

      @Override
      public Query.Results getNext() {
         final Query.Results qr = new Query.Results();
         qr.startingOffset = this.currentOffset;
         // page size is capped at 1000
         Integer maxPageSize = filters.getMaxPageSize();
         if (maxPageSize == null) {
            maxPageSize = 1000;
         } else {
            maxPageSize = Math.min(maxPageSize, 1000);
         }
         // For example, with 2500 results, offset 2000 and page size 1000, this gives min(1000,
         // 500) = 500.
         final int resultSize = Math.min(maxPageSize, this.resultSet.size() - this.currentOffset);

         // Once the results are used up, the page carries only startingOffset; results and
         // remainingCount are left unset.
         if (resultSize <= 0) {
            return qr;
         }

         qr.results = new ArrayList<>(resultSize);
         for (int i = 0; i < resultSize; i++) {
            // The post-increment advances the shared cursor, so the next call starts right after
            // this page.
            qr.results.add(this.resultSet.get(this.currentOffset++));
         }

         // Continuing the example, 2500 - 2500 = 0 remain after that last page.
         qr.remainingCount = this.resultSet.size() - this.currentOffset;

         return qr;
      }

      @Override
      public void close() {
         // Releases the list so its memory can be reclaimed once the query is closed.
         this.resultSet = null;
      }

      private void query() {
         // Same scope resolution as the count path; Invalid and unmatched values raise an
         // invalid-query fault.
         final GlobalSessionQueryUtils.SessionQueryScope scope = filters.resolve();
         switch (scope) {
            case Federated:
               final GlobalScopeSession globalSession = new GlobalScopeSession(this.ctx);
               this.resultSet = globalSession.queryGlobalSummaryView(filters);
               break;
            case Local:
               final LocalScopeSession localSession = new LocalScopeSession(this.ctx);
               this.resultSet = localSession.queryGlobalSummaryView(filters);
               break;
            case Invalid:
               throw FaultUtil.createInvalidQuery("Session query resolved to an invalid scope for filters: %s",
                  filters.toString());
            default:
               throw FaultUtil.createInvalidQuery("Unable to determine session query scope for filters: %s",
                  filters.toString());
         }


         // Sorting happens once here, so all pages share one order; without sortBy the order is
         // whatever the scope session returned, and a null sortDescending means ascending.
         if (filters.getSortBy() != null) {
            Collections.sort(this.resultSet,
                  new GlobalSessionQueryUtils.GlobalSessionSummaryViewSorter(filters.getSortBy(),
                  (filters.getSortDescending() == null) ? false : filters.getSortDescending()));
         }
      }
   }
}
