/*
 * Exposes the VirtualMachine list call as a managed object. Each call builds a manager from the
 * current thread's ViewAPIContext. Any Throwable, including permission and lookup faults, is
 * stored in the future instead of being thrown to the dispatcher.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualMachine;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class VirtualMachineServer extends ManagedObjectBase implements VirtualMachine {

   public VirtualMachineServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void list(VirtualCenterId vcId, Future<VirtualMachineInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         VirtualMachineManager vmManager = new VirtualMachineManager(ctx);
         f.set(vmManager.list(vcId));
      } catch(Throwable t) {
         FaultUtil.setExceptionInFuture(f, t );
      }
   }
}
