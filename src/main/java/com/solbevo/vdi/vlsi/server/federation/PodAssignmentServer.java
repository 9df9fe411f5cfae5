/*
 * Exposes pod assignment get, batch get, delete and batch delete as server-side managed object
 * calls. Each method fetches the current ViewAPIContext, builds a fresh PodAssignmentManager for
 * that one call, and delivers the manager's result, or plain completion for the deletes, through
 * the supplied Future. Any throwable is handed to FaultUtil to be set on the future instead of
 * propagating out of the method.
 */
package com.solbevo.vdi.vlsi.server.federation;

import com.solbevo.vdi.vlsi.binding.vdi.entity.PodAssignmentId;
import com.solbevo.vdi.vlsi.binding.vdi.federation.PodAssignment;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class PodAssignmentServer extends ManagedObjectBase implements PodAssignment {

   /**
    * The moid and adapter server go straight to ManagedObjectBase; this class keeps no state of
    * its own.
    */
   public PodAssignmentServer(String moid, AdapterServer server) {
      super(moid, server);
   }

   @Override
   public void get(PodAssignmentId userHomeSiteId, Future<PodAssignmentInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         PodAssignmentManager manager = new PodAssignmentManager(ctx);
         f.set(manager.get(userHomeSiteId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getInfos(PodAssignmentId[] userHomeSiteIds, Future<PodAssignmentInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         PodAssignmentManager manager = new PodAssignmentManager(ctx);
         f.set(manager.getInfos(userHomeSiteIds));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void delete(PodAssignmentId userHomeSiteId, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         PodAssignmentManager manager = new PodAssignmentManager(ctx);
         manager.delete(userHomeSiteId);
         // The future is completed only after delete returns, so the caller sees success only when
         // no throwable was raised.
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void deletePodAssignments(PodAssignmentId[] userHomeSiteIds, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         PodAssignmentManager manager = new PodAssignmentManager(ctx);
         manager.deletePodAssignments(userHomeSiteIds);
         f.set();
      } catch (Throwable t) {
          FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
