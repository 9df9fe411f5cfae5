// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.server.session.impl;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates sessions and finds them by id; a session unused for longer than the session lifetime
 * is closed when it is next looked up.
 */
public class SessionManagerImpl {
   private final Map<String, SessionImpl> sessions = new ConcurrentHashMap<>();
   private long sessionLifetimeMs = 30 * 60 * 1000L;

   protected SessionImpl getNewSession(String sessionId) {
      return new SessionImpl(this, sessionId);
   }

   public SessionImpl createSession() {
      SessionImpl session = getNewSession(UUID.randomUUID().toString());
      sessions.put(session.getId(), session);
      return session;
   }

   /**
    * The live session of this id, or null.
    */
   public SessionImpl getSession(String sessionId) {
      SessionImpl session = sessionId == null ? null : sessions.get(sessionId);
      if (session == null) {
         return null;
      }
      long now = System.currentTimeMillis();
      if (now - session.lastUsedMs > getSessionLifetime()) {
         session.closeSession();
         return null;
      }
      session.lastUsedMs = now;
      return session;
   }

   void remove(SessionImpl session) {
      sessions.remove(session.getId());
   }

   public synchronized long getSessionLifetime() {
      return sessionLifetimeMs;
   }

   public synchronized void setSessionLifetime(long sessionLifetimeMs) {
      this.sessionLifetimeMs = sessionLifetimeMs;
   }
}
