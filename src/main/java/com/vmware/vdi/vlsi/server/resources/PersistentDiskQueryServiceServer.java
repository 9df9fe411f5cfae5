/*
 * Query service for persistent disks whose queryWithSpec never yields results; it completes the
 * result future with an UnsupportedOperationException.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.vlsi.binding.vdi.query.QueryResults;
import com.vmware.vdi.vlsi.binding.vdi.resources.PersistentDiskQueryService;
import com.vmware.vdi.vlsi.server.query.AbstractQueryServer;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;

/**
 * Query service for persistent disks; querying is no longer supported.
 *
 */
public class PersistentDiskQueryServiceServer extends AbstractQueryServer implements PersistentDiskQueryService {

   public PersistentDiskQueryServiceServer(String objectId, AdapterServer adapterServer) {
      super(objectId, adapterServer);
   }

   @Override
   public void queryWithSpec(QuerySpec spec, Future<QueryResults> result) {
      // The exception is thrown and caught so that FaultUtil passes it into the future, and the
      // caller gets a fault on the future instead of a thrown exception.
      try {
          throw new UnsupportedOperationException("Query operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(result, t);
      }
   }

}
