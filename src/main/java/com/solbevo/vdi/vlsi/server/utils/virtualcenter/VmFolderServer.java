/*
 * Exposes the VM folder tree request as a managed object. Each call builds a VmFolderManager from
 * the current thread's API context and completes the Future with either the tree or the failure.
 */
package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

import com.solbevo.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VmFolder;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class VmFolderServer extends ManagedObjectBase implements VmFolder {

   public VmFolderServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }

   public void getVmFolderTree(final DatacenterId datacenterId, final Future<VmFolderInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         VmFolderManager manager = new VmFolderManager(ctx);
         f.set(manager.getVmFolderTree(datacenterId));
      } catch(Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
