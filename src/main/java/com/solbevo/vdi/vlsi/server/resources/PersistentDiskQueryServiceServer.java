/*
 * Persistent-disk query endpoint whose queryWithSpec never produces results. It throws
 * UnsupportedOperationException inside its own try and passes it to
 * FaultUtil.setExceptionInFuture, so callers see the failure through the future instead of as a
 * thrown exception.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.vlsi.binding.vdi.query.QueryResults;
import com.solbevo.vdi.vlsi.binding.vdi.resources.PersistentDiskQueryService;
import com.solbevo.vdi.vlsi.server.query.AbstractQueryServer;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;

public class PersistentDiskQueryServiceServer
      extends AbstractQueryServer
      implements PersistentDiskQueryService {

   /**
    * Only registers the managed-object id with the adapter; no query state is kept.
    */
   public PersistentDiskQueryServiceServer(String moId, AdapterServer adapter) {
      super(moId, adapter);
   }

   @Override
   public void queryWithSpec(QuerySpec querySpec, Future<QueryResults> future) {
      try {
         throw new UnsupportedOperationException("Query operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable e) {
         FaultUtil.setExceptionInFuture(future, e);
      }
   }
}
