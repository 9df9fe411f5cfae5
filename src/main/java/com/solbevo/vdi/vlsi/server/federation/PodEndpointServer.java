/*
 * Serves pod endpoint get and list calls by fetching the current ViewAPIContext, handing the
 * request to a new PodEndpointManager and completing the supplied Future with its result. Any
 * throwable, including the entity-not-found fault raised by get, is passed to FaultUtil to be set
 * on the future.
 */
package com.solbevo.vdi.vlsi.server.federation;

import com.solbevo.vdi.vlsi.binding.vdi.entity.PodEndpointId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PodId;
import com.solbevo.vdi.vlsi.binding.vdi.federation.PodEndpoint;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class PodEndpointServer extends ManagedObjectBase implements PodEndpoint {
   
   public PodEndpointServer(String moid, AdapterServer server) {
      super(moid, server);
   }
         
   @Override
   public void get(PodEndpointId podEndpointId, Future<PodEndpointInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         PodEndpointManager manager = new PodEndpointManager(ctx);
         f.set(manager.get(podEndpointId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
   
   @Override
   public void list(PodId podId, Future<PodEndpointInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         PodEndpointManager manager = new PodEndpointManager(ctx);
         // An empty array is a normal result when the pod has no endpoints, not a fault.
         f.set(manager.list(podId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
