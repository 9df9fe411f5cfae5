/*
 * Decides whether a global session query should read federated data or only the local pod, and
 * orders session summary views for the results. A GlobalSessionQueryFilter is built from a count
 * or query spec, wrapping each supplied id in its internal-form class. Its resolve() runs the
 * filter through a fixed chain of per-criterion resolvers and merges their answers. It then turns
 * an undecided Any into Federated or Local, depending on whether pod federation is initialized.
 * The sorter compares views by the member named in sortBy, putting nulls first and reversing the
 * order when descending.
 */
package com.vmware.vdi.vlsi.server.users.session;

import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.users.GlobalSessionQueryService;
import com.vmware.vdi.vlsi.binding.vdi.users.Session;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.PodIdX;
import com.vmware.vdi.vlsi.server.entity.SessionIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.vdi.users.SessionUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GlobalSessionQueryUtils {

   /**
    * Any means no criterion forced a scope, and Invalid means the query cannot be run; the
    * filter's resolve() never returns Any.
    */
   public enum SessionQueryScope {
      Any,
      Federated,
      Local,
      Invalid
   }

   /**
    * Each implementation checks one aspect of the filter and answers with a scope; Any leaves the
    * decision to the other resolvers.
    */
   private interface Resolver {
      SessionQueryScope resolve(GlobalSessionQueryFilter filters);
   }

   private static class GeIdResolver implements Resolver {

      @Override
      public SessionQueryScope resolve(GlobalSessionQueryFilter filters) {
         // A global entitlement filter only makes sense once pod federation is initialized;
         // without it the answer is Invalid, which ends the whole chain at once.
         if (filters.geIdX != null && !FederationUtil.isPodFederationInitialized()) {
            return SessionQueryScope.Invalid;
         }
         else {
            return SessionQueryScope.Any;
         }
      }

   }

   private static class GaeIdResolver implements Resolver {

      @Override
      public SessionQueryScope resolve(GlobalSessionQueryFilter filters) {
         // Same rule as the global entitlement check, applied to the global application
         // entitlement id.
         if (filters.gaeIdX != null && !FederationUtil.isPodFederationInitialized()) {
            return SessionQueryScope.Invalid;
         }
         else {
            return SessionQueryScope.Any;
         }
      }

   }

   /**
    * The user filter never restricts the scope.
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

         // A hosting pod equal to the local pod guid leaves the scope open; any other pod forces
         // Federated, and that would clash with a Local answer from another resolver.
         if (filters.hostingPodIdX != null) {

            String localClusterId = FederationUtil.getLMVLocalPodGuid();

            PodIdX podIdx = new PodIdX(filters.hostingPodIdX);

            if (localClusterId.equals(podIdx.getInternalId())) {
               return SessionQueryScope.Any;
            }
            else {
               return SessionQueryScope.Federated;
            }

         }

         return SessionQueryScope.Any;
      }

   }

   private static class PoolIdResolver implements Resolver {

      @Override
      public SessionQueryScope resolve(GlobalSessionQueryFilter filters) {

         // Both branches return Any, so a desktop filter never changes the scope.
         if (filters.desktopIdX != null) {
            return SessionQueryScope.Any;
         }

         return SessionQueryScope.Any;
      }

   }


   private static class ScaleLimitResolver implements Resolver {

      @Override
      public SessionQueryScope resolve(GlobalSessionQueryFilter filters) {

         // When a caller has disabled constraints through applyQueryConstraints(false), every
         // filter combination is accepted.
         if (!filters.applyQueryConstraints) {
            return SessionQueryScope.Any;
         }

         // With constraints on, at least one narrowing criterion is required, and entitlement ids
         // alone do not count. For example, a filter with only geIdX set falls through to Invalid
         // here.
         if (filters.userOrGroupIdX == null &&
             filters.brokeringPodIdX == null &&
             filters.hostingPodIdX == null &&
             filters.desktopIdX == null &&
             filters.clientName == null &&
             filters.sessionIdX == null) {

            return SessionQueryScope.Invalid;
         }

         return SessionQueryScope.Any;
      }
   }

   /**
    * Holds the resolver chain shared by every filter through a static field.
    */
   private static class SessionQueryScopeResolver {

      List<Resolver> resolvers;

      /**
       * Since Any is neutral and conflicts yield Invalid, the final result does not depend on this
       * order. The order only decides which resolvers run before an early Invalid return.
       */
      private SessionQueryScopeResolver() {
         resolvers = new ArrayList<>();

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
       * Starts from Any and narrows the scope: the first Federated or Local answer sticks, and an
       * answer contradicting it returns Invalid. For example, Federated from the hosting pod
       * resolver followed only by Any answers ends as Federated.
       */
      private SessionQueryScope resolve(GlobalSessionQueryFilter filters) {
         SessionQueryScope resolvedScope = SessionQueryScope.Any;


         for (Resolver resolver : resolvers) {
            SessionQueryScope newScope = resolver.resolve(filters);

            switch (newScope) {
               case Invalid:
                  return SessionQueryScope.Invalid;

               case Federated:
                  if (resolvedScope == SessionQueryScope.Federated ||
                      resolvedScope == SessionQueryScope.Any) {

                     resolvedScope = SessionQueryScope.Federated;
                  }
                  else {
                     return SessionQueryScope.Invalid;
                  }

                  break;

               case Local:
                  if (resolvedScope == SessionQueryScope.Local ||
                      resolvedScope == SessionQueryScope.Any) {

                     resolvedScope = SessionQueryScope.Local;
                  }
                  else {
                     return SessionQueryScope.Invalid;
                  }
                  break;

               // Any leaves the accumulated scope unchanged.
               default:
                  break;
            }
         }

         return resolvedScope;
      }
   }

   /**
    * The fields are package-visible so the resolvers above can read them directly. A null field
    * means that criterion is not part of the query.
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

      /**
       * Defaults to true, so the scale-limit check applies unless a caller turns it off before
       * calling resolve().
       */
      private boolean applyQueryConstraints = true;

      /**
       * A single static chain serves all filters; the resolvers hold no fields, so sharing them
       * carries no state between queries.
       */
      private static final SessionQueryScopeResolver resolvers = new SessionQueryScopeResolver();

      /**
       * A count spec supplies no desktop, session, sort or page-size values, so those fields stay
       * null.
       */
      public GlobalSessionQueryFilter(GlobalSessionQueryService.CountSpec countSpec) {
         this(countSpec.globalEntitlement,
              countSpec.globalApplicationEntitlement,
              countSpec.user,
              countSpec.brokeringPod,
              countSpec.pod
             );
         clientName = countSpec.clientName;
      }

      /**
       * Adds the desktop and session criteria plus the sort and paging options, which the count
       * constructor leaves unset.
       */
      public GlobalSessionQueryFilter(GlobalSessionQueryService.QuerySpec querySpec) {
         this(querySpec.globalEntitlement,
              querySpec.globalApplicationEntitlement,
              querySpec.user,
              querySpec.brokeringPod,
              querySpec.pod
             );

         desktopIdX = querySpec.desktop == null ? null : new DesktopIdX(querySpec.desktop);
         sessionIdX = querySpec.session == null ? null : new SessionIdX(querySpec.session);
         clientName = querySpec.clientName;

         sortBy = querySpec.sortBy;
         sortDescending = querySpec.sortDescending;
         maxPageSize = querySpec.maxPageSize;
      }

      /**
       * Null ids stay null so that the getters and resolvers treat them as absent; non-null ids
       * are wrapped for access to their internal form.
       */
      private GlobalSessionQueryFilter(GlobalEntitlementId globalEntitlement,
                                      GlobalApplicationEntitlementId globalApplicationEntitlement,
                                      UserOrGroupId user, PodId brokeringPod, PodId hostingPod) {

         geIdX = globalEntitlement == null ? null : new GlobalEntitlementIdX(globalEntitlement);
         gaeIdX = (globalApplicationEntitlement == null) ? null : new GlobalApplicationEntitlementIdX(globalApplicationEntitlement);
         userOrGroupIdX = user == null ? null : new UserOrGroupIdX(user);
         brokeringPodIdX = brokeringPod == null ? null : new PodIdX(brokeringPod);
         hostingPodIdX = hostingPod == null ? null : new PodIdX(hostingPod);

      }

      /**
       * Only takes effect if called before resolve(), since ScaleLimitResolver reads the flag at
       * resolution time.
       */
      public void applyQueryConstraints(boolean applyConstraints) {
         this.applyQueryConstraints = applyConstraints;
      }

      public String getSortBy() {
         return sortBy;
      }

      public Boolean getSortDescending() {
         return sortDescending;
      }

      public Integer getMaxPageSize() {
         return maxPageSize;
      }

      /*
       * Get Internal forms of all the UUID coming in
       */
      public String getUserSID() {
         // Each getter returns null when its criterion was not supplied, otherwise the wrapper's
         // internal id.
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
         return desktopIdX == null ? null : desktopIdX.getInternalId();
      }

      public String getSessionInternalId() {
         return sessionIdX == null ? null : sessionIdX.getInternalId();
      }


      /**
       * Combines the chain's answer with the federation state. For example, a filter with only a
       * user id yields Any; with federation off it becomes Local, with it on Federated. Invalid
       * and Federated pass through unchanged.
       */
      public SessionQueryScope resolve() {

         SessionQueryScope resolvedScope = resolvers.resolve(this);

         if (resolvedScope == SessionQueryScope.Any) {
            if (FederationUtil.isPodFederationInitialized()) {
               resolvedScope = SessionQueryScope.Federated;
            }
            else {
               resolvedScope = SessionQueryScope.Local;
            }
         }

         return resolvedScope;
      }

      @Override
      public String toString() {

         // Session id and client name are left out of this text.
         return "[UserId: " + (userOrGroupIdX == null ? "null" : userOrGroupIdX.getId()) + "]" + " [GeId: "
                  + (geIdX == null ? "null" : geIdX.getId()) + "[GaeId: " + (gaeIdX == null ? "null" : gaeIdX.getId())
                  + "] [BrokeringPodId: " + (brokeringPodIdX == null ? "null" : brokeringPodIdX.getId())
                  + "] [hostingPodId: " + (hostingPodIdX == null ? "null" : hostingPodIdX.getId()) + "] [poolId: "
                  + (desktopIdX == null ? "null" : desktopIdX.getId()) + "]";
      }


      public String getClientName() {
         return clientName;
      }

      public void setClientName(String clientName) {
         this.clientName = clientName;
      }

   }

   /**
    * Orders session summary views by the member named in sortBy, usable with standard sorting.
    */
   public static class GlobalSessionSummaryViewSorter implements
            Comparator<Session.SessionGlobalSummaryView> {

      /**
       * Static and shared by all sorters; it maps a sortBy name to the matching value in a view.
       */
      private static final SessionUtil.SessionGlobalSummaryViewUtil util = new SessionUtil.SessionGlobalSummaryViewUtil();

      private String sortBy;
      private boolean sortDescending;

      public GlobalSessionSummaryViewSorter(String sortBy, boolean sortDescending) {
         this.sortBy = sortBy;
         this.sortDescending = sortDescending;
      }

      @Override
      public int compare(Session.SessionGlobalSummaryView view0, Session.SessionGlobalSummaryView view1) {

         // The cast assumes the values returned for the same sortBy are mutually comparable;
         // compareTo below relies on that.
         @SuppressWarnings("unchecked")
         Comparable<Object> member0 = (Comparable<Object>) util.checkForQuery(sortBy, view0);
         @SuppressWarnings("unchecked")
         Comparable<Object> member1 = (Comparable<Object>) util.checkForQuery(sortBy, view1);

         int result = 0;

         // Reference equality also covers the case where both values are null, so two missing
         // values compare as equal.
         if (member0 == member1) {
            result = 0;
         }
         else if (member0 == null) {
            result = -1;
         }
         else if (member1 == null) {
            result = 1;
         }
         else {
            result = member0.compareTo(member1);
         }

         // Negating flips the whole ordering, so with sortDescending a result of -1 becomes 1 and
         // null values move to the end.
         if (sortDescending) {
            result *= -1;
         }

         return result;
      }

   }


}
