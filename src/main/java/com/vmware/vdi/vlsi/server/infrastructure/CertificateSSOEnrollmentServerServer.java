/*
 * Serves the enrollment server managed object's get and list calls. Each call creates a fresh
 * manager with the current ViewAPIContext and delivers the result, or any Throwable as a fault,
 * through the supplied future.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOEnrollmentServerId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CertificateSSOEnrollmentServer;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Server-side implementation of CertificateSSOEnrollmentServer MO.
 */
public class CertificateSSOEnrollmentServerServer extends ManagedObjectBase implements CertificateSSOEnrollmentServer {
    /**
     * Creates a CertificateSSOEnrollmentServerServer instance.
     *
     * @param moId The managed object ID.
     * @param server The adapter server for the managed object.
     */
    public CertificateSSOEnrollmentServerServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    /**
     * Any Throwable is handed to the future instead of escaping the call, including privilege and
     * not-found faults from the manager.
     */
    @Override
    public void get(CertificateSSOEnrollmentServerId serverId,
                    Future<CertificateSSOEnrollmentServerInfo> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            CertificateSSOEnrollmentServerManager mgr = new CertificateSSOEnrollmentServerManager(ctx);
            f.set(mgr.get(serverId));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    /**
     * The future can be completed with null, because the manager's list returns null when no
     * server list is present.
     */
    @Override
    public void list(Future<CertificateSSOEnrollmentServerInfo[]> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            CertificateSSOEnrollmentServerManager mgr = new CertificateSSOEnrollmentServerManager(ctx);
            f.set(mgr.list());
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
