/*
 * Exposes session actions (disconnect, logoff, forced logoff, reset, restart, messaging and a
 * local summary view) as a managed object whose methods complete a Future instead of returning a
 * value. Every method fetches the current ViewAPIContext, builds a fresh SessionManager from it,
 * makes one delegated call, then sets the future. No state is kept between calls beyond what
 * ManagedObjectBase holds. Any Throwable, including one from the context lookup, is passed to
 * FaultUtil so the caller receives it through the future rather than as a thrown exception.
 */
package com.solbevo.vdi.vlsi.server.users.session;

import com.solbevo.vdi.sessionclientapi.DesktopOperationType;
import com.solbevo.vdi.vlsi.binding.vdi.entity.SessionId;
import com.solbevo.vdi.vlsi.binding.vdi.users.Session;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class SessionServer extends ManagedObjectBase implements Session {
    public SessionServer(String moId, AdapterServer adapterServer) {
        // moId and adapterServer are passed unchanged to the base class.
        super(moId, adapterServer);
    }

    @Override
    public void disconnect(SessionId id, Future<Void> future) {
        // The whole body sits inside the try, so a failure in ViewAPIContext.get() or in the
        // SessionManager constructor also reaches the future. future.set() runs only after
        // disconnect returns without throwing.
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            // A new SessionManager is created for each request, bound to this call's context; none
            // is cached on the server.
            SessionManager sMgr = new SessionManager(ctx);

            sMgr.disconnect(id);
            future.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }

    @Override
    public void logoff(SessionId id, Future<Void> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            SessionManager sMgr = new SessionManager(ctx);

            sMgr.logoff(id);
            future.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }

    @Override
    public void logoffForced(SessionId id, Future<Void> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            SessionManager sMgr = new SessionManager(ctx);

            // The forced variant is a separate SessionManager method, not a flag on logoff.
            sMgr.logoffForced(id);
            future.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }

    @Override
    public void reset(SessionId id, Future<Void> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            SessionManager sMgr = new SessionManager(ctx);

            // Reset and restart share sessionOperation and differ only in the DesktopOperationType
            // passed.
            sMgr.sessionOperation(id, DesktopOperationType.RESET);
            future.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }

    }

    @Override
    public void restart(SessionId id, Future<Void> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            SessionManager sMgr = new SessionManager(ctx);

            sMgr.sessionOperation(id, DesktopOperationType.RESTART);
            future.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }

    @Override
    public void sendMessage(SessionId id, String messageType, String messageText, Future<Void> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            SessionManager sMgr = new SessionManager(ctx);

            // messageType and messageText are passed through as given; this method does not check
            // them.
            sMgr.sendMessage(id, messageType, messageText);
            future.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }

    @Override
    public void getLocalSummaryView(SessionId id, Future<SessionLocalSummaryView> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            SessionManager sMgr = new SessionManager(ctx);

            // Unlike the void methods, the future is completed with the view returned by
            // getLocalSummaryView. The second argument is fixed at true for every call made from
            // here.
            SessionLocalSummaryView localSummaryView = sMgr.getLocalSummaryView(id, true);
            future.set(localSummaryView);
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }

    @Override
    public void disconnectSessions(SessionId[] ids, Future<Void> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            SessionManager sMgr = new SessionManager(ctx);

            // The whole array goes to one SessionManager call, so an exception from any part of
            // the batch is reported once through this single future.
            sMgr.disconnectSessions(ids);
            future.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }

    @Override
    public void logoffSessions(SessionId[] ids, Future<Void> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            SessionManager sMgr = new SessionManager(ctx);

            sMgr.logoffSessions(ids);
            future.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }

    @Override
    public void logoffSessionsForced(SessionId[] ids, Future<Void> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            SessionManager sMgr = new SessionManager(ctx);

            sMgr.logoffSessionsForced(ids);
            future.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }

    @Override
    public void resetSessions(SessionId[] ids, Future<Void> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            SessionManager sMgr = new SessionManager(ctx);

            // Batch reset and restart use their own SessionManager methods rather than looping
            // over sessionOperation.
            sMgr.resetSessions(ids);
            future.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }

    @Override
    public void restartSessions(SessionId[] ids, Future<Void> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            SessionManager sMgr = new SessionManager(ctx);

            sMgr.restartSessions(ids);
            future.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }

    @Override
    public void sendMessages(SessionId[] ids, String messageType, String messageText, Future<Void> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            SessionManager sMgr = new SessionManager(ctx);

            // One messageType and messageText pair accompanies the whole id array in a single
            // sendMessages call.
            sMgr.sendMessages(ids, messageType, messageText);
            future.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }
}
