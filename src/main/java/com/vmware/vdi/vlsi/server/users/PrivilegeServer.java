/*
 * Exposes the selectable-privilege query as a managed object. It fetches the API context, asks a
 * new PrivilegeManager for the list and sets the list on the future, handing any Throwable,
 * including a failed privilege check, to FaultUtil.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.vlsi.binding.vdi.users.Privilege;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class PrivilegeServer extends ManagedObjectBase implements Privilege
{
    public PrivilegeServer(String moId, AdapterServer server)
    {
        super(moId, server);
    }

    public void listSelectablePrivileges(Future<PrivilegeInfo[]> f)
    {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            PrivilegeManager manager = new PrivilegeManager(ctx);
            f.set(manager.listSelectablePrivileges());
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
