/*
 * Exposes the DiagOperation managed object by handing each send request to a new
 * DiagOperationManager built from the current ViewAPIContext.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.DiagOperation;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class DiagOperationServer extends ManagedObjectBase implements DiagOperation {
   public DiagOperationServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   /**
    * The manager's response completes f. Any Throwable is reported through f by FaultUtil instead
    * of being thrown.
    */
   @Override
   public void send(DiagOpRequest request, Future<DiagOpResponse> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         DiagOperationManager manager = new DiagOperationManager(ctx);
         f.set(manager.send(request));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
