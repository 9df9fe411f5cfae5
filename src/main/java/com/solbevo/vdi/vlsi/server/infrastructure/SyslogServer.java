/*
 * Exposes the syslog get and update operations as a managed object. Each call builds a
 * SyslogManager from the current ViewAPIContext, delegates to it, and completes the Future with
 * the result or with the failure through FaultUtil.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.Syslog;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class SyslogServer extends ManagedObjectBase implements Syslog {

    public SyslogServer(final String moId, final AdapterServer server) {
        super(moId, server);
    }

    @Override
    public void get(Future<Syslog.SyslogInfo> f) {
        try {
            final ViewAPIContext ctx = ViewAPIContext.get();
            final SyslogManager syslog = new SyslogManager(ctx);
            f.set(syslog.get());
        } catch (final Throwable t) {
            // Privilege and validation faults thrown by SyslogManager end up here and reach the
            // client through the Future.
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void update(MapEntry[] changes, Future<Void> f) {
        try {
            final ViewAPIContext ctx = ViewAPIContext.get();
            final SyslogManager syslog = new SyslogManager(ctx);
            syslog.update(changes);
            // Reached only when update threw nothing, meaning the changes were written.
            f.set();
        } catch (final Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
