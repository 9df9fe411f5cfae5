/*
 * Works out whether a global session query runs across the pod federation or only on the local
 * pod, and sorts session summary views. A GlobalSessionQueryFilter is built from a count or query
 * spec, with each non-null id wrapped in its X type. Its resolve() runs one shared chain of
 * per-field resolvers, each voting a scope, and merges the votes. A remaining Any becomes
 * Federated or Local depending on whether pod federation is initialized.
 * GlobalSessionSummaryViewSorter orders views by the field named in sortBy, putting null values
 * first before any descending flip.
 */
package com.solbevo.vdi.vlsi.server.users.session;

import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PodId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.users.GlobalSessionQueryService;
import com.solbevo.vdi.vlsi.binding.vdi.users.Session;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.solbevo.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.solbevo.vdi.vlsi.server.entity.PodIdX;
import com.solbevo.vdi.vlsi.server.entity.SessionIdX;
import com.solbevo.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.solbevo.vdi.vlsi.server.federation.FederationUtil;
import com.solbevo.vdi.vlsi.server.vdi.users.SessionUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GlobalSessionQueryUtils {
   /**
    * Any means no resolver narrowed the query; Invalid makes the whole resolution stop and reject
    * the query.
    */
   public enum SessionQueryScope {
      Any,
      Federated,
      Local,
      Invalid;
   }

   /**
    * One vote per filter field; the votes are merged by SessionQueryScopeResolver.resolve.
    */
   private static interface Resolver {
      SessionQueryScope resolve(GlobalSessionQueryFilter filters);
   }

   private static class GeIdResolver implements Resolver {
      @Override
      public SessionQueryScope resolve(GlobalSessionQueryFilter filters) {
         // A global entitlement only exists under federation, so on a standalone pod a query
         // naming one cannot be answered.
         if (filters.geIdX != null && !FederationUtil.isPodFederationInitialized()) {
            //trying to run query on global entitlements for a standalone pod
            return SessionQueryScope.Invalid;
         }
         return SessionQueryScope.Any;
      }
   }
   
   private static class GaeIdResolver implements Resolver {
      @Override
      public SessionQueryScope resolve(GlobalSessionQueryFilter filters) {
         if (filters.gaeIdX != null && !FederationUtil.isPodFederationInitialized()) {
            //trying to run query on global app entitlements for a standalone pod
            return SessionQueryScope.Invalid;
         }
         return SessionQueryScope.Any;
      }
   }
   
   /**
    * User, client name and brokering pod resolvers always vote Any, so these fields never narrow
    * the scope.
    */
   private static class UserIdResolver implements Resolver {
      @Override
      public SessionQueryScope resolve(GlobalSessionQueryFilter filters) {
         return SessionQueryScope.Any;
      }
   }
   
   private static class ClientNameResolver implements Resolver {
      @Override
      public SessionQueryScope resolve(GlobalSessionQueryFilter filters) {
         return SessionQueryScope.Any;
      }
   }
   
   private static class BrokeringPodIdResolver implements Resolver {
      @Override
      public SessionQueryScope resolve(GlobalSessionQueryFilter filters) {
         return SessionQueryScope.Any;
      }
   }

   private static class HostingPodIdResolver implements Resolver {
      @Override
      public SessionQueryScope resolve(GlobalSessionQueryFilter filters) {
         if (filters.hostingPodIdX != null) {
            // The hosting pod's internal id is compared with the local pod GUID to see whether the
            // sessions live here.
            String localClusterId = FederationUtil.getLMVLocalPodGuid();

            PodIdX podIdx = new PodIdX(filters.hostingPodIdX);
            // A local hosting pod votes Any, so resolve() still picks Federated or Local from the
            // federation state; a remote pod forces Federated.
            if (localClusterId.equals(podIdx.getInternalId())) {
               //local
               return SessionQueryScope.Any;
            } else {
               return SessionQueryScope.Federated;
            }
         } else {
            //defer
            return SessionQueryScope.Any;
         }
      }
   }
   
   private static class PoolIdResolver implements Resolver {
      @Override
      public SessionQueryScope resolve(GlobalSessionQueryFilter filters) {
         // Both branches vote Any, so the desktop id never narrows the scope.
         if (filters.desktopIdX != null) {
            return SessionQueryScope.Any;
         } else {
            //defer
            return SessionQueryScope.Any;
         }
      }
   }

   private static class ScaleLimitResolver implements Resolver {
      @Override
      public SessionQueryScope resolve(GlobalSessionQueryFilter filters) {
         // Callers that pass false to applyQueryConstraints skip the size check below entirely.
         if (!filters.applyQueryConstraints) {
            return SessionQueryScope.Any;
         }
         
         //for queries with any of these constraints at least one of them should be present
         //otherwise the result set may result in scalability issues due to large number of sessions in the result set
         if (filters.userOrGroupIdX == null &&
             filters.brokeringPodIdX == null &&
             filters.hostingPodIdX == null &&
             filters.desktopIdX == null && 
             (filters.clientName) == null &&
             filters.sessionIdX == null) {
            return SessionQueryScope.Invalid;
         } else {
            //defer
            return SessionQueryScope.Any;
         }
      }
   }

   private static class SessionQueryScopeResolver {
      /**
       * The result does not depend on list order, since any Invalid or any Federated/Local mix
       * gives Invalid; order only decides which later resolvers are skipped after an early return.
       */
      List<Resolver> resolvers = new ArrayList<>();

      private SessionQueryScopeResolver() {
         resolvers.add(new GeIdResolver());
         resolvers.add(new GaeIdResolver());
         resolvers.add(new UserIdResolver());
         resolvers.add(new BrokeringPodIdResolver());
         resolvers.add(new HostingPodIdResolver());
         resolvers.add(new PoolIdResolver());
         resolvers.add(new ScaleLimitResolver());
         resolvers.add(new ClientNameResolver());
      }
      
      /**
       * Starts at Any and narrows: Federated or Local is accepted only if the running scope is Any
       * or the same value. For example, votes Any, Any, Any, Any, Federated, Any, Any, Any give
       * Federated.
       */
      private SessionQueryScope resolve(GlobalSessionQueryFilter filters) {
         SessionQueryScope resolvedScope = SessionQueryScope.Any;
         for(Resolver resolver : resolvers) {
            SessionQueryScope newScope = resolver.resolve(filters);
            switch (newScope) {
            case Federated:
               if (resolvedScope == SessionQueryScope.Federated || resolvedScope == SessionQueryScope.Any) {
                  resolvedScope = SessionQueryScope.Federated;
               } else {
                  return SessionQueryScope.Invalid;
               }
               break;
            case Local:
               if (resolvedScope == SessionQueryScope.Local || resolvedScope == SessionQueryScope.Any) {
                  resolvedScope = SessionQueryScope.Local;
               } else {
                  return SessionQueryScope.Invalid;
               }
               break;
            case Invalid:
               return SessionQueryScope.Invalid;
            // Any leaves the running scope unchanged.
            default:
               break;
            }
         }
         return resolvedScope;
      }
   }

   /**
    * Fields are package-private so the resolvers read them directly; a null field means no filter
    * on it.
    */
   public static class GlobalSessionQueryFilter {
      GlobalEntitlementIdX geIdX;
      GlobalApplicationEntitlementIdX gaeIdX;
      UserOrGroupIdX userOrGroupIdX;
      PodIdX brokeringPodIdX;
      PodIdX hostingPodIdX;
      DesktopIdX desktopIdX;
      SessionIdX sessionIdX;
      String clientName;
      String sortBy;
      Boolean sortDescending;
      Integer maxPageSize;
      private boolean applyQueryConstraints = true;

      /**
       * Built once when the class loads and shared by every filter; the resolvers shown hold no
       * fields of their own.
       */
      private static final SessionQueryScopeResolver resolvers = new SessionQueryScopeResolver();

      /**
       * CountSpec supplies no desktop, session, sort or page size, so those stay null and only
       * user, the two pods and client name can satisfy the size check.
       */
      public GlobalSessionQueryFilter(GlobalSessionQueryService.CountSpec countSpec) {
         this(countSpec.globalEntitlement, countSpec.globalApplicationEntitlement, countSpec.user, countSpec.brokeringPod, countSpec.pod);
         this.clientName = countSpec.clientName;
      }
      
      public GlobalSessionQueryFilter(GlobalSessionQueryService.QuerySpec querySpec) {
         this(querySpec.globalEntitlement, querySpec.globalApplicationEntitlement, querySpec.user, querySpec.brokeringPod, querySpec.pod);
         this.desktopIdX = querySpec.desktop == null ? null : new DesktopIdX(querySpec.desktop);
         this.sessionIdX = querySpec.session == null ? null : new SessionIdX(querySpec.session);
         this.clientName = querySpec.clientName;
         this.sortBy = querySpec.sortBy;
         this.sortDescending = querySpec.sortDescending;
         this.maxPageSize = querySpec.maxPageSize;
      }
 
      /**
       * Shared by both public constructors; each binding id is wrapped only when present, so null
       * stays null.
       */
      private GlobalSessionQueryFilter(GlobalEntitlementId globalEntitlement, GlobalApplicationEntitlementId globalApplicationEntitlement,
                                       UserOrGroupId user, PodId brokeringPod, PodId hostingPod)
      {
         this.geIdX = globalEntitlement == null ? null : new GlobalEntitlementIdX(globalEntitlement);
         this.gaeIdX = globalApplicationEntitlement == null ? null : new GlobalApplicationEntitlementIdX(globalApplicationEntitlement);
         this.userOrGroupIdX = user == null ? null : new UserOrGroupIdX(user);
         this.brokeringPodIdX = brokeringPod == null ? null : new PodIdX(brokeringPod);
         this.hostingPodIdX = hostingPod == null ? null : new PodIdX(hostingPod);
      }
      
      /**
       * Passing false lets a filter with no narrowing field pass ScaleLimitResolver.
       */
      public void applyQueryConstraints(boolean applyQueryConstraints) {
         this.applyQueryConstraints = applyQueryConstraints;
      }

      public String getSortBy() {
         return this.sortBy;
      }

      public Boolean getSortDescending() {
         return this.sortDescending;
      }

      public Integer getMaxPageSize() {
         return this.maxPageSize;
      }

      /**
       * Returns the wrapper's internal id, or null when no user or group filter is set.
       */
      public String getUserSID() {
         return userOrGroupIdX == null ? null : userOrGroupIdX.getInternalId();
      }

      public String getGeInternalId() {
         return geIdX == null ? null : geIdX.getInternalId();
      }
      
      public String getGaeInternalId() {
         return gaeIdX == null ? null : gaeIdX.getInternalId();
      }

      public String getBrokeringPodClusterId() {
         return brokeringPodIdX == null ? null : brokeringPodIdX.getInternalId();
      }

      public String getHostingPodClusterId() {
         return hostingPodIdX == null ? null : hostingPodIdX.getInternalId();
      }

      public String getDesktopInternalId() {
         return desktopIdX  == null ? null : desktopIdX.getInternalId();
      }

      public String getSessionInternalId() {
         return sessionIdX == null ? null : sessionIdX.getInternalId();
      }

      /**
       * After the chain, a leftover Any is settled by the federation state: Federated when pod
       * federation is initialized, otherwise Local.
       */
      public SessionQueryScope resolve() {
         SessionQueryScope resolvedScope = resolvers.resolve(this);
         if (resolvedScope == SessionQueryScope.Any) {
            //resolve further 
            if(FederationUtil.isPodFederationInitialized()) {
               resolvedScope = SessionQueryScope.Federated;
            } else {
               resolvedScope = SessionQueryScope.Local;
            }
         }
         return resolvedScope;
      }
      
      @Override
      public String toString() {
         // Prints the external ids; the session id and client name are not included.
         return "[UserId: " + (userOrGroupIdX == null ? "null" : userOrGroupIdX.getId()) + "]" +
                " [GeId: " + (geIdX == null ? "null" : geIdX.getId()) + "]" +
                " [GaeId: " + (gaeIdX == null ? "null" : gaeIdX.getId()) + "]" +
                " [BrokeringPodId: " + (brokeringPodIdX == null ? "null" : brokeringPodIdX.getId()) + "]" +
                " [hostingPodId: " + (hostingPodIdX == null ? "null" : hostingPodIdX.getId()) + "]" +
                " [poolId: " + (desktopIdX == null ? "null" : desktopIdX.getId()) + "]";
      }
      
      public String getClientName() {
         return clientName;
      }
      
      public void setClientName(String clientName) {
         this.clientName = clientName;
      }
   }

   /**
    * Order comes from the sortBy and sortDescending given at construction; the field value is
    * fetched per view through one shared SessionUtil helper.
    */
   public static class GlobalSessionSummaryViewSorter implements Comparator<Session.SessionGlobalSummaryView> {
      private static final SessionUtil.SessionGlobalSummaryViewUtil util = new SessionUtil.SessionGlobalSummaryViewUtil();
      private String sortBy;
      private boolean sortDescending;

      public GlobalSessionSummaryViewSorter(String sortBy, boolean sortDescending) {
         super();
         this.sortBy = sortBy;
         this.sortDescending = sortDescending;
      }

      @SuppressWarnings("unchecked")
      @Override
      public int compare(Session.SessionGlobalSummaryView view0, Session.SessionGlobalSummaryView view1) {
         // The unchecked cast assumes the field named by sortBy returns Comparable values of one
         // type; otherwise compareTo throws ClassCastException.
         Comparable<Object> member0 = (Comparable<Object>) util.checkForQuery(sortBy, view0);
         Comparable<Object> member1 = (Comparable<Object>) util.checkForQuery(sortBy, view1);
         int result = 0;
         // The identity check also covers two null values, which compare equal.
         if (member0 == member1) {
            // Objects are equal. nothing to do
            result = 0;
         } else if (member0 == null) {
            result = -1;
         } else if (member1 == null) {
            result = 1;
         } else {
            result = member0.compareTo(member1);
         }
         // Negation flips the order, so in descending mode nulls sort last; for example -1 from a
         // null first value becomes 1.
         return sortDescending ? result*-1 : result;
      }
   }
}
