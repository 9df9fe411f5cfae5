/*
 * Exposes two helpdesk calls on a remote application: reading a session's S4B pairing mode and
 * ending an application in a session. Each call builds a RemoteApplicationManager on the current
 * ViewAPIContext and delegates to it. The result, or any thrown error, goes back through the
 * supplied Future rather than as a return value.
 */
package com.solbevo.vdi.vlsi.server.helpdesk;

import com.solbevo.vdi.vlsi.binding.vdi.entity.SessionId;
import com.solbevo.vdi.vlsi.binding.vdi.helpdesk.RemoteApplication;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class RemoteApplicationServer extends ManagedObjectBase implements RemoteApplication
{
   public RemoteApplicationServer(String id, AdapterServer adapterServer)
   {
      super(id, adapterServer);
   }

   @Override
   public void getS4BPairingMode(SessionId id, Future<String> future)
   {
      // Catching Throwable keeps every failure, including the manager's own errors, inside the
      // Future instead of letting it escape the call.
      try
      {
         ViewAPIContext ctx = ViewAPIContext.get();
         RemoteApplicationManager mgr = new RemoteApplicationManager(ctx);
         future.set(mgr.getS4BPairingMode(id));
      }
      catch (Throwable t)
      {

         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void endApplication(SessionId id, String applicationId, Future<Void> future)
   {
      try
      {
         ViewAPIContext ctx = ViewAPIContext.get();
         RemoteApplicationManager mgr = new RemoteApplicationManager(ctx);
         mgr.endApplication(id, applicationId);
         // The Void future is completed only after endApplication returns without throwing.
         future.set();
      }
      catch (Throwable t)
      {

         FaultUtil.setExceptionInFuture(future, t);
      }
   }
}
