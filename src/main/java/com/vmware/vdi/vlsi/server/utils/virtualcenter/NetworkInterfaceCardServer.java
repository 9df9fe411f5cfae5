/*
 * Exposes three network-interface-card listing operations, keyed by base image snapshot, VM
 * template or base image VM, over the asynchronous Future-based server interface. Each call
 * fetches the current ViewAPIContext, builds a new NetworkInterfaceCardManager with it, and
 * completes the future with the manager's array result. Nothing is kept between calls, so the
 * handlers share no state.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VmTemplateId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkInterfaceCard;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class NetworkInterfaceCardServer extends ManagedObjectBase implements NetworkInterfaceCard {

   public NetworkInterfaceCardServer(String name, AdapterServer server) {
      super(name, server);
   }

   @Override
   public void listBySnapshot(BaseImageSnapshotId baseSnapshotId,
         Future<NetworkInterfaceCardInfo[]> fut) {
      // Any Throwable, including faults raised by the manager, is handed to the future instead of
      // escaping, so the caller receives either a result or an exception through the future.
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final NetworkInterfaceCardManager manager = new NetworkInterfaceCardManager(ctx);
         fut.set(manager.listBySnapshot(baseSnapshotId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(fut, t);
      }
   }

   @Override
   public void listByTemplate(VmTemplateId vmTemplateId,
         Future<NetworkInterfaceCardInfo[]> fut) {

      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final NetworkInterfaceCardManager manager = new NetworkInterfaceCardManager(ctx);
         // Same pattern as the snapshot listing; only the manager method and the identifier type
         // differ.
         fut.set(manager.listByTemplate(vmTemplateId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(fut, t);
      }
   }

   @Override
   public void listByBaseImageVm(BaseImageVmId baseImageVmId,
         Future<NetworkInterfaceCardInfo[]> fut) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final NetworkInterfaceCardManager manager = new NetworkInterfaceCardManager(ctx);
         fut.set(manager.listByBaseImageVm(baseImageVmId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(fut, t);
      }
   }
}
