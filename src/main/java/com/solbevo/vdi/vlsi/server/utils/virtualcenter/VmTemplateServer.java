/*
 * Exposes VM template listing as a managed object with two operations: all templates of a virtual
 * center, or only those of one datacenter. Each call builds a fresh VmTemplateManager from the
 * current thread's ViewAPIContext. It completes the Future with the resulting array, or hands any
 * throwable to FaultUtil to complete it with the failure.
 */
package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

import com.solbevo.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VmTemplate;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Class to provide services to list VmTemplate.
 *
 */
public class VmTemplateServer extends ManagedObjectBase implements VmTemplate {

   public VmTemplateServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }

   public void list(final VirtualCenterId vcId, final Future<VmTemplateInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         VmTemplateManager vmTemplateManager = new VmTemplateManager(ctx);
         f.set(vmTemplateManager.list(vcId));
      } catch(Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * Same flow as list, but the manager derives the virtual center from the datacenter id.
    */
   public void listByDatacenter(final DatacenterId dcId, final Future<VmTemplateInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         VmTemplateManager vmTemplateManager = new VmTemplateManager(ctx);
         f.set(vmTemplateManager.listByDatacenter(dcId));
      } catch(Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
