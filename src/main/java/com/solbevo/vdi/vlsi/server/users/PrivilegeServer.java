/*
 * Serves the Privilege managed object. It delegates its single call to a PrivilegeManager built
 * for the current ViewAPIContext and completes the Future with the privilege list or with a fault.
 */
package com.solbevo.vdi.vlsi.server.users;

import com.solbevo.vdi.vlsi.binding.vdi.users.Privilege;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * VLSI stub for Privilege MO.
 */
public class PrivilegeServer extends ManagedObjectBase implements Privilege
{
   public PrivilegeServer(final String moId, final AdapterServer server)
   {
      super(moId, server);
   }

   @Override
   public void listSelectablePrivileges(final Future<PrivilegeInfo[]> f)
   {
      try
      {
         ViewAPIContext ctx = ViewAPIContext.get();
         PrivilegeManager manager = new PrivilegeManager(ctx);
         f.set(manager.listSelectablePrivileges());
      }
      catch(Throwable t)
      {
         // Any Throwable, including a failed privilege check, is delivered through the future.
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
