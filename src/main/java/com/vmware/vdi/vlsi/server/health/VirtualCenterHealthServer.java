/*
 * Exposes VC health as a managed object. Each get and list call builds a new manager from the
 * current API context, completes the future with the result, and passes any failure to the future
 * instead of throwing it.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.health.VirtualCenterHealth;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class VirtualCenterHealthServer extends ManagedObjectBase implements VirtualCenterHealth {
   public VirtualCenterHealthServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void get(VirtualCenterId id, Future<VirtualCenterHealthInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         VirtualCenterHealthManager mgr = new VirtualCenterHealthManager(ctx);
         f.set(mgr.get(id));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void list(Future<VirtualCenterHealthInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         VirtualCenterHealthManager mgr = new VirtualCenterHealthManager(ctx);
         f.set(mgr.list());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
