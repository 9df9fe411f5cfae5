/*
 * Serves the remote DatastorePath list call by building a DatastorePathManager for the current
 * ViewAPIContext and setting the Future to the paths found on the given datastore of the given VC.
 * Any Throwable from permission checks, argument checks or the VC query goes into the Future
 * instead of being thrown.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.DatastoreId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.DatastorePath;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class DatastorePathServer extends ManagedObjectBase implements DatastorePath {
   public DatastorePathServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void list(VirtualCenterId vcId, DatastoreId datastoreId,
         Future<DatastorePathInfo[]> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final DatastorePathManager dsPathManager = new DatastorePathManager(ctx);
         f.set(dsPathManager.list(vcId, datastoreId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
