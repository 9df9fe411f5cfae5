/*
 * Exposes template listing as a managed object with two calls, one for a virtual center and one
 * for a datacenter. Each call builds a new VmTemplateManager from the current thread's API context
 * and sets the returned array on the future. Any throwable is routed to the future through
 * FaultUtil.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VmTemplate;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class VmTemplateServer extends ManagedObjectBase implements VmTemplate {
   public VmTemplateServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void list(VirtualCenterId vcId, Future<VmTemplateInfo[]> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final VmTemplateManager vmTemplateManager = new VmTemplateManager(ctx);
         f.set(vmTemplateManager.list(vcId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void listByDatacenter(DatacenterId dcId, Future<VmTemplateInfo[]> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final VmTemplateManager vmTemplateManager = new VmTemplateManager(ctx);
         // In the datacenter variant, the manager resolves the virtual center from the datacenter
         // id.
         f.set(vmTemplateManager.listByDatacenter(dcId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
