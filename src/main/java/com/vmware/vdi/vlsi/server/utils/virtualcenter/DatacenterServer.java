/*
 * Serves the remote Datacenter list call by building a DatacenterManager for the current
 * ViewAPIContext and returning the manager's array of datacenter infos through the given Future.
 * Any Throwable, including permission and lookup faults raised by the manager, goes into the
 * Future instead of being thrown to the caller.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.Datacenter;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Server implementation of Datacenter interface.
 */
public class DatacenterServer extends ManagedObjectBase implements
      Datacenter {

   public DatacenterServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void list(VirtualCenterId vcId, Future<DatacenterInfo[]> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final DatacenterManager datacenterManager = new DatacenterManager(ctx);
         f.set(datacenterManager.list(vcId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

}
