/*
 * Exposes global session queries and counts as a remote service, with every call built the same
 * way: get the ViewAPIContext for the current request, create a new GlobalSessionQueryManager from
 * it, and complete the Future with the manager's result. The manager runs permission checks,
 * validation and scope selection; this class only adapts the Future-based interface. Paging state
 * lives in the inherited query machinery, not in this class, so each call here starts from a fresh
 * manager.
 */
package com.solbevo.vdi.vlsi.server.users.session;

import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PodId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.query.QueryResults;
import com.solbevo.vdi.vlsi.binding.vdi.users.GlobalSessionQueryService;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.query.AbstractQueryServer;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;

public class GlobalSessionQueryServer extends AbstractQueryServer implements GlobalSessionQueryService {

   /**
    * The id and adapter server go straight to AbstractQueryServer; this class keeps no fields.
    */
   public GlobalSessionQueryServer(String id, AdapterServer server) {
      super(id, server);
   }

   /**
    * @deprecated in favor of queryWithSpec
    */
   @Deprecated
   @Override
   public void queryByBrokeringPod(
         PodId brokeringPodId,
         GlobalEntitlementId geId,
         String sortBy,
         Boolean sortDescending,
         Integer maxPageSize,
         Future<QueryResults> f) {
      // Each Throwable, including validation and permission faults from the manager, is passed to
      // FaultUtil, which sets it on the Future, so the caller receives failures through the Future
      // instead of a thrown exception.
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GlobalSessionQueryManager queryManager = new GlobalSessionQueryManager(ctx);
         // The deprecated manager method turns these arguments into a QuerySpec with brokeringPod
         // set and then follows the same path as queryWithSpec.
         f.set(queryManager.queryByBrokeringPod(brokeringPodId, geId, sortBy, sortDescending, maxPageSize));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * @deprecated in favor of queryWithSpec
    */
   @Deprecated
   @Override
   public void queryByDesktop(
         DesktopId poolId,
         GlobalEntitlementId geId,
         String sortBy,
         Boolean sortDescending,
         Integer maxPageSize,
         Future<QueryResults> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GlobalSessionQueryManager queryManager = new GlobalSessionQueryManager(ctx);
         f.set(queryManager.queryByDesktop(poolId, geId, sortBy, sortDescending, maxPageSize));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * @deprecated in favor of queryWithSpec
    */
   @Deprecated
   @Override
   public void queryByPod(
         PodId podId,
         GlobalEntitlementId geId,
         String sortBy,
         Boolean sortDescending,
         Integer maxPageSize,
         Future<QueryResults> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GlobalSessionQueryManager queryManager = new GlobalSessionQueryManager(ctx);
         f.set(queryManager.queryByPod(podId, geId, sortBy, sortDescending, maxPageSize));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * @deprecated in favor of queryWithSpec
    */
   @Deprecated
   @Override
   public void queryByUser(
         UserOrGroupId userId,
         GlobalEntitlementId geId,
         String sortBy,
         Boolean sortDescending,
         Integer maxPageSize,
         Future<QueryResults> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GlobalSessionQueryManager queryManager = new GlobalSessionQueryManager(ctx);
         f.set(queryManager.queryByUser(userId, geId, sortBy, sortDescending, maxPageSize));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getCount(
         UserOrGroupId userId,
         PodId podId,
         PodId brokeringPodId,
         GlobalEntitlementId geId,
         Future<PodSessionCounter[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GlobalSessionQueryManager queryManager = new GlobalSessionQueryManager(ctx);
         // Passes all three id selectors to the manager together; a request with more than one of
         // user, pod or brokeringPod set is rejected there with an invalid-request fault.
         f.set(queryManager.getCount(userId, podId, brokeringPodId, geId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getCountWithSpec(
         CountSpec countSpec,
         Future<PodSessionCounter[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GlobalSessionQueryManager queryManager = new GlobalSessionQueryManager(ctx);
         // Counts are computed in full within this call and are not stored for paging, unlike
         // query results.
         f.set(queryManager.getCountWithSpec(countSpec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void queryWithSpec(
         QuerySpec querySpec,
         Future<QueryResults> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GlobalSessionQueryManager queryManager = new GlobalSessionQueryManager(ctx);
         // Returns only the first page of results; the created query is stored by the manager so
         // further pages can be fetched from the inherited query service.
         f.set(queryManager.queryBySpec(querySpec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
