/*
 * Exposes the VM folder tree call as a managed object; each call builds a VmFolderManager from the
 * current thread's API context and completes the future with its result.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VmFolder;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class VmFolderServer extends ManagedObjectBase implements VmFolder {

   public VmFolderServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void getVmFolderTree(
         DatacenterId datacenterId, Future<VmFolderInfo> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         VmFolderManager manager = new VmFolderManager(ctx);
         f.set(manager.getVmFolderTree(datacenterId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
