/*
 * Serves the host-or-cluster tree lookup as a managed object of the adapter server. Each call
 * reads the current ViewAPIContext, builds a new manager, and delivers either the tree or the
 * failure through the supplied future.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.HostOrCluster;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class HostOrClusterServer extends ManagedObjectBase implements HostOrCluster {
   public HostOrClusterServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void getHostOrClusterTree(final DatacenterId datacenterId,
                                    final Future<HostOrClusterTreeNode> _f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final HostOrClusterManager manager = new HostOrClusterManager(ctx);
         _f.set(manager.getHostOrClusterTree(datacenterId));
      }
      catch (final Throwable t) {
         // Any Throwable, including privilege and not-found faults, is handed to the future
         // instead of being thrown to the server.
         FaultUtil.setExceptionInFuture(_f, t);
      }
   }
}
