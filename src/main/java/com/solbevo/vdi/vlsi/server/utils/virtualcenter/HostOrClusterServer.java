/*
 * Serves the host-or-cluster tree query as an asynchronous managed-object method: it takes the
 * current API context, builds a HostOrClusterManager, and completes the Future with the resulting
 * tree or with the error.
 */
package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

import com.solbevo.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.HostOrCluster;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class HostOrClusterServer extends ManagedObjectBase implements HostOrCluster {

   public HostOrClusterServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void getHostOrClusterTree(final DatacenterId dcId,
                                    final Future<HostOrClusterTreeNode> f) {
      try {

         final ViewAPIContext ctx = ViewAPIContext.get();
         final HostOrClusterManager manager = new HostOrClusterManager(ctx);
         f.set(manager.getHostOrClusterTree(dcId));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
