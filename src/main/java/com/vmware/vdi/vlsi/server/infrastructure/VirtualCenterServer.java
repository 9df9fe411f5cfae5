/*
 * Exposes vCenter server registrations as managed-object calls: list, create, get, delete, update,
 * a query for desktops and farms unsupported for VMC, and a feature lookup by server definition.
 * Each method builds a new VirtualCenterManager from the context returned by ViewAPIContext.get(),
 * delegates the work, and completes the Future with the manager's result. Any Throwable, including
 * faults raised by the manager, is routed to FaultUtil.setExceptionInFuture rather than thrown to
 * the caller.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * VirtualCenterServer implements all the vcenter infrastructure managed object apis.
 * All the methods execute synchronously.
 */
public class VirtualCenterServer extends ManagedObjectBase implements VirtualCenter {

   /**
    * Holds no state beyond what ManagedObjectBase keeps; each request gets its own manager.
    */
   public VirtualCenterServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void list(Future<VirtualCenterInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         VirtualCenterManager vcManager = new VirtualCenterManager(ctx);
         // The array comes straight from the manager; this layer neither filters nor reorders it.
         VirtualCenterInfo[] vcInfos = vcManager.list();
         f.set(vcInfos);
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void create(VirtualCenterSpec createSpec, Future<VirtualCenterId> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         VirtualCenterManager vcManager = new VirtualCenterManager(ctx);
         // If create throws, f.set is never reached and the future receives the fault instead.
         VirtualCenterId entityId = vcManager.create(createSpec);
         f.set(entityId);
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void get(VirtualCenterId entityId, Future<VirtualCenterInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         VirtualCenterManager vcManager = new VirtualCenterManager(ctx);
         VirtualCenterInfo vcInfo = vcManager.get(entityId);
         f.set(vcInfo);
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void delete(VirtualCenterId entityId, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         VirtualCenterManager vcManager = new VirtualCenterManager(ctx);
         // f.set() runs only after delete returns, so the future completes normally only on
         // success and otherwise through the catch block.
         vcManager.delete(entityId);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   @Override
   public void update(VirtualCenterId entityId, MapEntry[] changes, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         VirtualCenterManager vcManager = new VirtualCenterManager(ctx);
         // changes is forwarded unchanged; the manager interprets the map entries.
         vcManager.update(entityId, changes);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   @Override
   public void listUnsupportedDesktopsAndFarmsForVMC(VirtualCenterId id,
         Future<UnsupportedDesktopOrFarmDetails[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         VirtualCenterManager vcManager = new VirtualCenterManager(ctx);
         // The id selects which vCenter's desktops and farms are examined, and the result is
         // passed through as returned.
         UnsupportedDesktopOrFarmDetails[] unsupportedPoolsAndFarms =
            vcManager.listUnsupportedDesktopsAndFarmsForVMC(id);
         f.set(unsupportedPoolsAndFarms);
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   @Override
   public void getFeatureDetailsByServerDefinition(
         Certificate.ServerDefinition serverDefinition, Future<VirtualCenterFeatureDetails> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         VirtualCenterManager vcManager = new VirtualCenterManager(ctx);
         // Unlike the other methods, the target is described by a Certificate.ServerDefinition
         // rather than a VirtualCenterId; the details are passed through unchanged.
         VirtualCenterFeatureDetails vcFeatureDetails = vcManager.
               getFeatureDetailsByServerDefinition(serverDefinition);
         f.set(vcFeatureDetails);
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
