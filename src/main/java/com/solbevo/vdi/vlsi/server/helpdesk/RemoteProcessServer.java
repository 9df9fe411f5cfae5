/*
 * Serves the remote end-process call by handing the session id and process description to a new
 * RemoteProcessManager and completing the Future with its boolean. A false result means the
 * manager rejected the process fields before contacting the session.
 */
package com.solbevo.vdi.vlsi.server.helpdesk;

import com.solbevo.vdi.vlsi.binding.vdi.entity.SessionId;
import com.solbevo.vdi.vlsi.binding.vdi.helpdesk.RemoteProcess;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class RemoteProcessServer extends ManagedObjectBase implements RemoteProcess
{

   public RemoteProcessServer(String id, AdapterServer adapterServer)
   {
      super(id, adapterServer);
   }

   @Override
   public void endProcess(SessionId id, RemoteProcessBase remoteProcess, Future<Boolean> future)
   {
      // Every Throwable, including a privilege failure, goes to FaultUtil along with the future.
      try
      {
         ViewAPIContext ctx = ViewAPIContext.get();
         RemoteProcessManager mgr = new RemoteProcessManager(ctx);
         future.set(mgr.endProcess(id, remoteProcess));
      }
      catch (Throwable t)
      {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }
}
