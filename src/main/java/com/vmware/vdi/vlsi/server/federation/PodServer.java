/*
 * Implements the Pod managed-object interface by building a new PodManager from the current
 * ViewAPIContext for each call and completing the supplied future with its result. Any Throwable,
 * including a failure to obtain the context, is handed to the future through FaultUtil rather than
 * propagating to the caller.
 */
package com.vmware.vdi.vlsi.server.federation;

import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.federation.Pod;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class PodServer extends ManagedObjectBase implements Pod {

   public PodServer(String moid, AdapterServer server) {
      super(moid, server);
   }

   @Override
   public void get(PodId podId, Future<PodInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         PodManager manager = new PodManager(ctx);
         f.set(manager.get(podId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void list(Future<PodInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         PodManager manager = new PodManager(ctx);
         f.set(manager.list());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void update(PodId podId, MapEntry[] map, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         PodManager manager = new PodManager(ctx);
         manager.update(podId, map);
         // The no-value set completes the void future only after update has returned without
         // throwing.
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

}
