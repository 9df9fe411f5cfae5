/*
 * Serves the Syslog remote interface: each get or update call builds a new SyslogManager from the
 * caller's ViewAPIContext and completes the supplied future with the outcome. Any throwable from
 * either path is passed, with the future, to FaultUtil.setExceptionInFuture rather than thrown to
 * the caller.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.Syslog;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Implementation of Syslog remoting into VLSI
 * \ingroup java
 */
public class SyslogServer extends ManagedObjectBase implements Syslog {

    public SyslogServer(String id, AdapterServer server) {
        super(id,server);
    }

    @Override
    public void get(Future<SyslogInfo> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            SyslogManager manager = new SyslogManager(ctx);
            f.set(manager.get());
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void update(MapEntry[] settings, Future<Void> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            SyslogManager manager = new SyslogManager(ctx);
            manager.update(settings);
            // set() with no value completes the Void future, and it is reached only after
            // manager.update returned without throwing.
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
