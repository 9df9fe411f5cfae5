/*
 * Exposes the manager's get, delete and register operations as a managed object that hands each
 * result back through a future. Each call builds a new manager from the current API context and
 * sets the future on success. Any Throwable is passed to FaultUtil to fail the future instead of
 * being thrown to the caller.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.resources.RegisteredPhysicalMachine;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class RegisteredPhysicalMachineServer
   extends ManagedObjectBase
   implements RegisteredPhysicalMachine
{

   public RegisteredPhysicalMachineServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void get(
      MachineId unassignedPhysicalMachineId,
      Future<RegisteredPhysicalMachineInfo> f)
   {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         RegisteredPhysicalMachineManager mgr = new RegisteredPhysicalMachineManager(apiCtx);
         f.set(mgr.get(unassignedPhysicalMachineId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void delete(MachineId unassignedPhysicalMachineId, Future<Void> f) {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         RegisteredPhysicalMachineManager mgr = new RegisteredPhysicalMachineManager(apiCtx);
         mgr.delete(unassignedPhysicalMachineId);
         // Completes the Void future only after delete, including its event logging, has returned.
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void register(RegisterSpec spec, Future<RegisterResult> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         RegisteredPhysicalMachineManager mgr = new RegisteredPhysicalMachineManager(ctx);
         f.set(mgr.register(spec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

}
