/*
 * Exposes VM listing as a service call: each request builds a VirtualMachineManager from the
 * current API context and sets the array result on the future. Any Throwable, including permission
 * or not-found faults, is passed to FaultUtil.setExceptionInFuture instead of being thrown.
 */
package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualMachine;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class VirtualMachineServer extends ManagedObjectBase implements VirtualMachine {
   public VirtualMachineServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   public void list(VirtualCenterId vcId, Future<VirtualMachine.VirtualMachineInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         VirtualMachineManager vmManager = new VirtualMachineManager(ctx);
         f.set(vmManager.list(vcId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
