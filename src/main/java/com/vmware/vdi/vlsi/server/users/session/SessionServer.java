/*
 * Exposes session actions (disconnect, logoff, forced logoff, reset, restart, send message, local
 * summary view) as asynchronous managed-object methods, each for one session id or an array of
 * them. Every method follows the same path: fetch the current ViewAPIContext, build a fresh
 * SessionManager from it, delegate the action, then complete the supplied Future. Success sets the
 * future (with a value only for the summary view); any Throwable is instead handed to FaultUtil to
 * fail the future. Nothing is stored on the object between calls, so calls share no state and need
 * no order.
 */
package com.vmware.vdi.vlsi.server.users.session;

import com.vmware.vdi.sessionclientapi.DesktopOperationType;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.users.Session;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class SessionServer extends ManagedObjectBase implements Session {
   public SessionServer(String instanceId, AdapterServer adapterServer) {
      super(instanceId, adapterServer);
   }

   /**
    * Delegates to SessionManager.disconnect and completes the future with no value; the other
    * single-session actions below are built the same way.
    */
   public void disconnect(final SessionId sessionId, final Future<Void> future) {
      try {
         // The context is read at call time, not cached, so each request acts with the context
         // current for that call.
         ViewAPIContext ctx = ViewAPIContext.get();
         // A new manager per request means no manager or session state outlives a single call on
         // this object.
         SessionManager sessionMgr = new SessionManager(ctx);
         sessionMgr.disconnect(sessionId);
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   public void logoff(final SessionId sessionId, final Future<Void> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SessionManager sessionMgr = new SessionManager(ctx);
         sessionMgr.logoff(sessionId);
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   public void logoffForced(final SessionId sessionId, final Future<Void> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SessionManager sessionMgr = new SessionManager(ctx);
         sessionMgr.logoffForced(sessionId);
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   public void reset(final SessionId sessionId, final Future<Void> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SessionManager sessionMgr = new SessionManager(ctx);
         // Reset for one session goes through the generic sessionOperation with RESET, while the
         // batch form below uses resetSessions instead.
         sessionMgr.sessionOperation(sessionId, DesktopOperationType.RESET);
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   public void restart(final SessionId sessionId, final Future<Void> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SessionManager sessionMgr = new SessionManager(ctx);
         // Restart follows the same route as reset, differing only in the RESTART operation type.
         sessionMgr.sessionOperation(sessionId, DesktopOperationType.RESTART);
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   public void sendMessage(final SessionId sessionId, final String messageType,
         final String message, final Future<Void> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SessionManager sessionMgr = new SessionManager(ctx);
         sessionMgr.sendMessage(sessionId, messageType, message);
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   public void getLocalSummaryView(final SessionId sessionId,
         final Future<SessionLocalSummaryView> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SessionManager sessionMgr = new SessionManager(ctx);
         // The manager's result is passed straight into the future; the constant true argument is
         // the same for every caller of this method.
         future.set(sessionMgr.getLocalSummaryView(sessionId, true));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }

   }

   /**
    * The batch methods pass the whole array to SessionManager in one call and add no per-id checks
    * here; a single exception from that call fails the whole future.
    */
   public void disconnectSessions(final SessionId[] sessionIds, final Future<Void> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SessionManager sessionMgr = new SessionManager(ctx);
         sessionMgr.disconnectSessions(sessionIds);
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   public void logoffSessions(final SessionId[] sessionIds, final Future<Void> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SessionManager sessionMgr = new SessionManager(ctx);
         sessionMgr.logoffSessions(sessionIds);
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   public void logoffSessionsForced(final SessionId[] sessionIds, final Future<Void> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SessionManager sessionMgr = new SessionManager(ctx);
         sessionMgr.logoffSessionsForced(sessionIds);
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   public void resetSessions(final SessionId[] sessionIds, final Future<Void> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SessionManager sessionMgr = new SessionManager(ctx);
         sessionMgr.resetSessions(sessionIds);
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   public void restartSessions(final SessionId[] sessionIds, final Future<Void> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SessionManager sessionMgr = new SessionManager(ctx);
         sessionMgr.restartSessions(sessionIds);
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   public void sendMessages(final SessionId[] sessionIds, final String messageType,
         final String message, final Future<Void> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SessionManager sessionMgr = new SessionManager(ctx);
         // The message type and text are forwarded unchanged for every id in the array.
         sessionMgr.sendMessages(sessionIds, messageType, message);
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

}
