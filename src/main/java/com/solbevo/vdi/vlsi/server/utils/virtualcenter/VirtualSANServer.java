/*
 * Exposes the VSAN support checks and datastore cost queries as service calls. Each method builds
 * a fresh VirtualSANManager from the current API context, calls the matching manager method and
 * sets its result on the future. Any Throwable, including permission and not-found faults raised
 * by the manager, is passed to FaultUtil.setExceptionInFuture instead of being thrown to the
 * caller.
 */
package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

import com.solbevo.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualSAN;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class VirtualSANServer extends ManagedObjectBase implements VirtualSAN {
   public VirtualSANServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   /**
    * The string set on the future is the validation status enum name, for example
    * VSAN_VALIDATION_OK when the manager reports support.
    */
   public void isSupportedByVirtualCenter(VirtualCenterId id, Future<String> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         VirtualSANManager manager = new VirtualSANManager(ctx);

         String isSupported = manager.isSupportedByVC(id);
         f.set(isSupported);
      } catch(Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   public void isSupportedByHostOrCluster(HostOrClusterId id, Future<String> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         VirtualSANManager manager = new VirtualSANManager(ctx);

         String isSupported = manager.isSupportedByHostOrCluster(id);
         f.set(isSupported);
      } catch(Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * The cost already falls back to one copy per disk kind inside the manager, so only permission
    * and unexpected errors reach the catch.
    */
   public void getVsanDatastoreCostForFullClone(VirtualCenterId id, boolean isPersistent, Future<VsanDatastoreCost> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         VirtualSANManager mgr = new VirtualSANManager(ctx);

         VsanDatastoreCost cost = mgr.getVsanDatastoreCostForFullClone(id, isPersistent);
         f.set(cost);
      } catch(Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   public void getVsanDatastoreCostForLinkedClone(VirtualCenterId id, boolean isPersistent, Future<VsanDatastoreCost> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         VirtualSANManager mgr = new VirtualSANManager(ctx);

         VsanDatastoreCost cost = mgr.getVsanDatastoreCostForLinkedClone(id, isPersistent);
         f.set(cost);
      } catch(Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   /**
    * The manager computes instant clone cost with the linked-clone rules, so for the same
    * arguments this returns the same copy counts as the linked-clone method.
    */
   public void getVsanDatastoreCostForInstantClone(VirtualCenterId id, boolean isPersistent, Future<VsanDatastoreCost> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         VirtualSANManager mgr = new VirtualSANManager(ctx);

         VsanDatastoreCost cost = mgr.getVsanDatastoreCostForInstantClone(id, isPersistent);
         f.set(cost);
      } catch(Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }
}
