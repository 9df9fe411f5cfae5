/*
 * Serves the network label operations asynchronously: each call builds a fresh NetworkLabelManager
 * from the current ViewAPIContext, passes the request through, and completes the future with the
 * resulting array.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkLabel;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class NetworkLabelServer extends ManagedObjectBase implements NetworkLabel {

   public NetworkLabelServer(final String name, final AdapterServer server) {
      super(name, server);
   }

   @Override
   public void listByHostOrCluster(final HostOrClusterId clusterId,
         final Future<NetworkLabelInfo[]> fut) {
      // Catching Throwable means permission faults, not-found faults and runtime errors from the
      // manager all reach the caller through the future rather than being thrown.
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final NetworkLabelManager manager = new NetworkLabelManager(ctx);
         fut.set(manager.listByHostOrCluster(clusterId));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(fut, t);
      }
   }

   @Override
   public void listByNetworkLabelSpec(final NetworkLabelSpec spec, final Future<NetworkLabelInfo[]> fut) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final NetworkLabelManager manager = new NetworkLabelManager(ctx);
         // The manager validates the spec's network type before any VC access.
         fut.set(manager.listByNetworkLabelSpec(spec));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(fut, t);
      }
   }
}
