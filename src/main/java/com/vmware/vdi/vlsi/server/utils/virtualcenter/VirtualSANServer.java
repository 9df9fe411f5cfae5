/*
 * Exposes the VirtualSAN managed object calls. Each method builds a VirtualSANManager from the
 * current thread's ViewAPIContext, calls the matching manager method, and sets the result in the
 * future. Any Throwable, including permission faults, entity-not-found faults and unexpected
 * faults, is passed to FaultUtil so it is stored in the future and never thrown to the dispatcher.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualSAN;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class VirtualSANServer extends ManagedObjectBase implements VirtualSAN {

   public VirtualSANServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   /**
    * The string set in the future is the validation status constant's name; for example,
    * VSAN_VALIDATION_OK is delivered as "VSAN_VALIDATION_OK".
    */
   @Override
   public void isSupportedByVirtualCenter(VirtualCenterId id, Future<String> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         VirtualSANManager virtualSANManager = new VirtualSANManager(ctx);
         String isSupported = virtualSANManager.isSupportedByVC(id);
         f.set(isSupported);
      } catch(Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * The VC is derived from the host-or-cluster id, so a missing VC and a missing host or cluster
    * both arrive as entity-not-found faults in the future.
    */
   @Override
   public void isSupportedByHostOrCluster(HostOrClusterId id, Future<String> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         VirtualSANManager virtualSANManager = new VirtualSANManager(ctx);
         String isSupported = virtualSANManager.isSupportedByHostOrCluster(id);
         f.set(isSupported);
      } catch(Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * On a failed profile lookup, the future still receives a cost of (1, 1, 1, 1) rather than a
    * fault.
    */
   @Override
   public void getVsanDatastoreCostForFullClone(VirtualCenterId id, boolean isPersistent,
                                                Future<VsanDatastoreCost> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         VirtualSANManager mgr = new VirtualSANManager(ctx);
         VsanDatastoreCost cost = mgr.getVsanDatastoreCostForFullClone(id, isPersistent);
         f.set(cost);
      } catch(Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void getVsanDatastoreCostForLinkedClone(VirtualCenterId id, boolean isPersistent,
                                                  Future<VsanDatastoreCost> f) {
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
    * The manager delegates instant clone to the linked clone computation, so both calls deliver
    * the same cost for the same arguments.
    */
   @Override
   public void getVsanDatastoreCostForInstantClone(VirtualCenterId id, boolean isPersistent,
                                                   Future<VsanDatastoreCost> f) {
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
