/*
 * Serves the resource pool tree request asynchronously, creating a ResourcePoolManager from the
 * current ViewAPIContext for each call and completing the future with the returned tree.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.ResourcePool;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ResourcePoolServer extends ManagedObjectBase implements ResourcePool {

   public ResourcePoolServer(final String name, final AdapterServer server) {
      super(name, server);
   }

   @Override
   public void getResourcePoolTree(final HostOrClusterId clusterId, final Future<ResourcePoolInfo> fut) {
      // Any Throwable, including privilege and not-found faults, is passed to the future rather
      // than thrown.
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final ResourcePoolManager manager = new ResourcePoolManager(ctx);
         fut.set(manager.getResourcePoolTree(clusterId));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(fut, t);
      }
   }
}
