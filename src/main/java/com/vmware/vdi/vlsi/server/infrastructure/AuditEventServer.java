/*
 * Exposes the audit event detail lookup as a managed object, passing each call to a new
 * AuditEventManager built from the current request context.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.AuditEvent;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class AuditEventServer extends ManagedObjectBase implements AuditEvent {

    public AuditEventServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    /**
     * Any throwable, including invalid-request faults, completes the Future with an exception
     * instead of escaping the call.
     */
    public void auditEventDetails(int[] eventIds, Future<AuditEventDetailsRecord[]> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            AuditEventManager manager = new AuditEventManager(ctx);
            f.set(manager.auditEventDetails(eventIds));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

}
