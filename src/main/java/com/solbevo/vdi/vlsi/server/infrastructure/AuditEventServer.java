/*
 * Exposes the audit event details call as a managed object: each call builds an AuditEventManager
 * from the caller's current ViewAPIContext and completes the future with its result.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.AuditEvent;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class AuditEventServer extends ManagedObjectBase implements AuditEvent {
   public AuditEventServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void auditEventDetails(final int[] eventIds, final Future<AuditEvent.AuditEventDetailsRecord[]> f) {
      try {

         final ViewAPIContext ctx = ViewAPIContext.get();
         final AuditEventManager manager = new AuditEventManager(ctx);
         f.set(manager.auditEventDetails(eventIds));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
