/*
 * Answers the cluster managed object's public-key request by passing the current thread's
 * ViewAPIContext to its own ClusterManager and completing the vmomi Future with the returned
 * KeyInfo.
 */
package com.vmware.vdi.vlsi.server.utils;

import com.vmware.vdi.vlsi.binding.vdi.utils.Cluster;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ClusterServer extends ManagedObjectBase implements Cluster {
   private final ClusterManager manager = new ClusterManager();

   public ClusterServer(String id, AdapterServer server) {
      super(id, server);
   }

   public void getPublicKey(Future<Cluster.KeyInfo> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         future.set(this.manager.getPublicKey(ctx));
      } catch (Throwable ex) {
         FaultUtil.setExceptionInFuture(future, ex);
      }
   }
}
