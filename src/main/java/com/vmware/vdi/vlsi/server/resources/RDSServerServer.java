/*
 * Exposes RDS server operations as a managed object and delegates each one to RDSServerManager.
 * Every method follows the same path: it takes the current ViewAPIContext, builds a new manager
 * bound to it, calls one manager method and completes the Future with the result, or with no value
 * for void operations. Any Throwable, including errors, is handed to FaultUtil to fail the Future.
 * No exception leaves these methods, so callers see every failure through the Future.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.binding.vdi.resources.RDSServer;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class RDSServerServer extends ManagedObjectBase implements RDSServer {

   public RDSServerServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void delete(RDSServerId rdsServerId, Future<Void> f) {
      try {
         // A fresh manager per call keeps each request tied to its own context.
         final ViewAPIContext ctx = ViewAPIContext.get();
         RDSServerManager mgr = new RDSServerManager(ctx);
         mgr.delete(rdsServerId);
         // The Future is completed only after the delete returns, so a failed delete never reports
         // success.
         f.set();
      } catch (Throwable t) {
         // Catching Throwable rather than Exception routes errors into the Future as well.
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void get(RDSServerId rdsServerId, Future<RDSServerInfo> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         RDSServerManager mgr = new RDSServerManager(ctx);
         f.set(mgr.get(rdsServerId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void update(RDSServerId rdsServerId, MapEntry[] updates, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         RDSServerManager mgr = new RDSServerManager(ctx);
         mgr.update(rdsServerId, updates);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getSummaryView(RDSServerId rdsServerId, Future<RDSServerSummaryView> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         RDSServerManager mgr = new RDSServerManager(ctx);
         f.set(mgr.getSummaryView(rdsServerId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void register(RegisterSpec spec, Future<RegisterResult> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         RDSServerManager mgr = new RDSServerManager(ctx);
         // The register result is passed through to the caller unchanged.
         f.set(mgr.register(spec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void recover(RDSServerId rdsServerId, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         RDSServerManager mgr = new RDSServerManager(ctx);
         mgr.recover(rdsServerId);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void recoverMachines(RDSServerId[] rdsServerIds, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         RDSServerManager mgr = new RDSServerManager(ctx);
         // The whole id array goes to the manager in one call.
         mgr.recoverMachines(rdsServerIds);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getRDSServerStateCounts(Future<RDSServer.RDSServerStateCount> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         RDSServerManager manager = new RDSServerManager(ctx);
         // The manager computes the per-state host counts, which are returned as the result.
         f.set(manager.getRDSHostsStateCounts());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
