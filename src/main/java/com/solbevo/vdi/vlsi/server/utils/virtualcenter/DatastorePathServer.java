/*
 * Answers the remote DatastorePath.list call by building a DatastorePathManager from the current
 * thread's ViewAPIContext and completing the future with the paths it returns.
 */
package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

import com.solbevo.vdi.vlsi.binding.vdi.entity.DatastoreId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.DatastorePath;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Server handler for DatastorePath class
 * @see DatastorePath
 */
public class DatastorePathServer extends ManagedObjectBase implements DatastorePath {

   public DatastorePathServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }

   public void list(final VirtualCenterId vcId,
                    final DatastoreId datastoreId,
                    final Future<DatastorePathInfo[]> f) {
      try {
         // The context is fetched anew on each call, so each request runs under its own caller's
         // session.
         final ViewAPIContext ctx = ViewAPIContext.get();
         final DatastorePathManager dsPathManager = new DatastorePathManager(ctx);
         f.set(dsPathManager.list(vcId, datastoreId));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
