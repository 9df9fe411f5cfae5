/*
 * Service endpoint for federated session queries and per-pod session counts. Each method gets the
 * current ViewAPIContext, builds a new GlobalSessionQueryManager from it, and completes the Future
 * with that manager's result. Any Throwable, including one raised while the manager opens its DAL
 * stores, is passed to FaultUtil.setExceptionInFuture instead of being thrown to the caller. The
 * query methods hand back only the first page and a query id, while the count methods return their
 * counters in full.
 */
package com.vmware.vdi.vlsi.server.users.session;

import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryResults;
import com.vmware.vdi.vlsi.binding.vdi.users.GlobalSessionQueryService;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.query.AbstractQueryServer;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;

/**
 * The GlobalSessionQueryServer class implements methods that can be used to query sessions on pod federation and
 * get session counts for a user
 *
 */
public class GlobalSessionQueryServer extends AbstractQueryServer implements GlobalSessionQueryService {
   /**
    * Both arguments are passed unchanged to AbstractQueryServer.
    */
   public GlobalSessionQueryServer(final String mordefId, final AdapterServer server) {
      super(mordefId, server);
   }

   @Override
   public void queryWithSpec(final QuerySpec querySpec, final Future<QueryResults> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         // Building the manager inside the try means failures opening its stores also arrive as
         // faults on the Future.
         final GlobalSessionQueryManager queryManager = new GlobalSessionQueryManager(ctx);
         // queryBySpec checks the privilege and federation state, validates the spec and filter,
         // then stores the query and returns its first page.
         f.set(queryManager.queryBySpec(querySpec));
      } catch (final Throwable t) {
         // this will catch any exceptions thrown by the try block
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * @deprecated
    */
   @Override
   @Deprecated
   public void queryByUser(final UserOrGroupId user, final GlobalEntitlementId globalEntitlement, final String sortBy,
         final Boolean sortDescending, final Integer maxPageSize, final Future<QueryResults> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final GlobalSessionQueryManager queryManager = new GlobalSessionQueryManager(ctx);
         // The manager turns these arguments into a QuerySpec with only the user, entitlement and
         // paging fields set.
         f.set(queryManager.queryByUser(user, globalEntitlement, sortBy, sortDescending, maxPageSize));
      } catch (final Throwable t) {
         // this will catch any exceptions thrown by the try block
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * @deprecated
    */
   @Override
   @Deprecated
   public void queryByDesktop(final DesktopId desktop, final GlobalEntitlementId globalEntitlement, final String sortBy,
         final Boolean sortDescending, final Integer maxPageSize, final Future<QueryResults> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final GlobalSessionQueryManager queryManager = new GlobalSessionQueryManager(ctx);
         // Same path as queryByUser, with the desktop placed in the spec's desktop filter.
         f.set(queryManager.queryByDesktop(desktop, globalEntitlement, sortBy, sortDescending, maxPageSize));
      } catch (final Throwable t) {
         // this will catch any exceptions thrown by the try block
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * @deprecated
    */
   @Override
   @Deprecated
   public void queryByPod(final PodId podId, final GlobalEntitlementId globalEntitlement, final String sortBy,
         final Boolean sortDescending, final Integer maxPageSize, final Future<QueryResults> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final GlobalSessionQueryManager queryManager = new GlobalSessionQueryManager(ctx);
         // The pod id becomes the spec's pod filter, not its brokeringPod filter.
         f.set(queryManager.queryByPod(podId, globalEntitlement, sortBy, sortDescending, maxPageSize));
      } catch (final Throwable t) {
         // this will catch any exceptions thrown by the try block
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * @deprecated
    */
   @Override
   @Deprecated
   public void queryByBrokeringPod(final PodId brokeringPod, final GlobalEntitlementId globalEntitlement,
         final String sortBy, final Boolean sortDescending, final Integer maxPageSize,
         final Future<QueryResults> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final GlobalSessionQueryManager queryManager = new GlobalSessionQueryManager(ctx);
         // The brokering pod becomes the spec's brokeringPod filter before queryBySpec runs.
         f.set(queryManager.queryByBrokeringPod(brokeringPod, globalEntitlement, sortBy, sortDescending, maxPageSize));
      } catch (final Throwable t) {
         // this will catch any exceptions thrown by the try block
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getCount(final UserOrGroupId user, final PodId pod, final PodId brokeringPod,
         final GlobalEntitlementId globalEntitlement, final Future<PodSessionCounter[]> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final GlobalSessionQueryManager queryManager = new GlobalSessionQueryManager(ctx);
         // brokeringPod is passed in the manager's remotePod position and ends up as the spec's
         // brokeringPod; setting more than one of user, pod and brokeringPod leads to an
         // invalid-request fault.
         f.set(queryManager.getCount(user, pod, brokeringPod, globalEntitlement));
      } catch (final Throwable t) {
         // this will catch any exceptions thrown by the try block
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getCountWithSpec(final CountSpec countSpec, final Future<PodSessionCounter[]> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final GlobalSessionQueryManager queryManager = new GlobalSessionQueryManager(ctx);
         // The counters come from GlobalScopeSession or LocalScopeSession, as the filter's
         // resolved scope decides.
         f.set(queryManager.getCountWithSpec(countSpec));
      } catch (final Throwable t) {
         // this will catch any exceptions thrown by the try block
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
