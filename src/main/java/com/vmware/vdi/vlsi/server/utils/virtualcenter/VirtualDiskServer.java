/*
 * Exposes the virtual disk listing operations as an asynchronous managed object. Each call builds
 * a new VirtualDiskManager from the current API context, which enforces view privileges, and hands
 * the result or any failure to the supplied Future.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.DatastoreId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualDisk;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * VirtualDisk managed object implementation
 *
 * Utility service class for dealing with virtual disks located on datastores
 */
public class VirtualDiskServer extends ManagedObjectBase implements VirtualDisk {

   public VirtualDiskServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void list(final VirtualCenterId vcId, final DatastoreId datastoreId,
            final Future<VirtualDiskInfo[]> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final VirtualDiskManager virtualDiskManager = new VirtualDiskManager(ctx);
         f.set(virtualDiskManager.list(vcId, datastoreId));
      } catch (Throwable t) {  //NOSONAR
         // Catching Throwable sends permission, not-found and unexpected faults to the caller
         // through the future instead of letting them escape.
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void listAllDisks(final VirtualDisk.VirtualDiskListSpec spec, final Future<VirtualDiskInfo[]> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final VirtualDiskManager virtualDiskManager = new VirtualDiskManager(ctx);
         // A null spec.datastore lists every cached datastore of the VC; unlike list, incompatible
         // disks are kept and carry a reason.
         f.set(virtualDiskManager.listAllDisks(spec.virtualCenter, spec.datastore));
      } catch (Throwable t) {  //NOSONAR
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
