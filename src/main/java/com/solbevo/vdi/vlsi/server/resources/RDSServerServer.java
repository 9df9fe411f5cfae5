/*
 * Exposes the RDS server operations as a remote managed object. Each method reads the calling
 * thread's ViewAPIContext, creates a new RDSServerManager with it, and delegates the work. It then
 * completes the Future with the result, or with no value for operations that return nothing. Any
 * Throwable is caught and passed to FaultUtil to be set on the Future, so failures reach the
 * caller through the Future rather than as a thrown exception.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.solbevo.vdi.vlsi.binding.vdi.resources.RDSServer;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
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
         // The context is read on each call, so each manager acts for the caller of that request.
         ViewAPIContext ctx = ViewAPIContext.get();
         RDSServerManager mgr = new RDSServerManager(ctx);
         mgr.delete(rdsServerId);
         // The Future is completed only after delete returns. If delete throws, f.set is skipped
         // and the catch sets the fault instead.
         f.set();
      } catch (Throwable t) {
         // Catching Throwable also routes Errors and unchecked exceptions into the Future.
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void get(RDSServerId rdsServerId, Future<RDSServerInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         RDSServerManager mgr = new RDSServerManager(ctx);
         f.set(mgr.get(rdsServerId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void update(RDSServerId rdsServerId, MapEntry[] updates, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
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
         ViewAPIContext ctx = ViewAPIContext.get();
         RDSServerManager mgr = new RDSServerManager(ctx);
         f.set(mgr.getSummaryView(rdsServerId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void register(RegisterSpec spec, Future<RegisterResult> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         RDSServerManager mgr = new RDSServerManager(ctx);
         f.set(mgr.register(spec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void recover(RDSServerId rdsServerId, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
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
         ViewAPIContext ctx = ViewAPIContext.get();
         RDSServerManager mgr = new RDSServerManager(ctx);
         // The whole array goes to the manager in one call, so at this level any failure produces
         // a single fault for the batch.
         mgr.recoverMachines(rdsServerIds);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getRDSServerStateCounts(Future<RDSServerStateCount> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         RDSServerManager manager = new RDSServerManager(ctx);
         f.set(manager.getRDSHostsStateCounts());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

}
