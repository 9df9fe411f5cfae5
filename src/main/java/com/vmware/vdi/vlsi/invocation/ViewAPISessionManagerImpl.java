package com.vmware.vdi.vlsi.invocation;

import com.vmware.vdi.commonutils.TimeUtil;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.server.infrastructure.GlobalSettingsEntityDefinition;
import com.vmware.vim.vmomi.server.session.impl.SessionImpl;
import com.vmware.vim.vmomi.server.session.impl.SessionManagerImpl;

/**
 * Extension of {@link SessionManagerImpl}.
 * Session lifetime is read from LDAP, and MOB servlet data is cleaned up
 * when a session is closed.
 */
public class ViewAPISessionManagerImpl extends SessionManagerImpl {

   /**
    * Extension of {@link SessionImpl}.
    * This class will clean up MOB servlet data of the session when it is closed.
    */
   public class ViewAPISessionImpl extends SessionImpl {

      /**
       * Create a new {@link ViewAPISessionImpl}.
       * @param sessionManager the session manager.
       * @param id the session cookie.
       */
      public ViewAPISessionImpl(SessionManagerImpl sessionManager, String id) {
         super(sessionManager, id);
      }

      @Override
      public void closeSession() {
         // Cleanup MOB servlet data.
         ViewAPIMobServlet.closeSession(this.getId());
         // The MOB auth record is removed before the base close, so this id no longer counts as
         // auth-requested.
         super.closeSession();
      }
   }

   private static final Logger log = Logger.getLogger(ViewAPISessionManagerImpl.class);
   private final long sessionLifetimeUpdateFrequencyMs;
   /**
    * Field initializers run before the constructor body, so the LDAP lifetime is read at
    * construction whatever update frequency is passed.
    */
   private long sessionLifetimeMs = getSessionLifetimeLDAP();
   private long lastUpdateTimeMs = TimeUtil.getElapsedTimeMillis();

   /**
    * Create a new {@link ViewAPISessionManagerImpl}.
    */
   public ViewAPISessionManagerImpl() {
      // 1000 * 60 * 5 = 300000 ms.
      sessionLifetimeUpdateFrequencyMs = 1000 * 60 * 5; // Time to update lifetime of sessions in ms, set to 5 mins.
   }

   /**
    * Create a new {@link ViewAPISessionManagerImpl}.
    * @param sessionLifetimeUpdateFrequency Time to update lifetime of sessions, in ms
    */
   protected ViewAPISessionManagerImpl(long sessionLifetimeUpdateFrequency) {
      sessionLifetimeUpdateFrequencyMs = sessionLifetimeUpdateFrequency;
   }

   /**
    * Overriding the factory means every session this manager creates is a ViewAPISessionImpl and
    * gets the MOB cleanup on close.
    */
   protected SessionImpl getNewSession(String sessionId) {
      return new ViewAPISessionImpl(this, sessionId);
   }

   private long getSessionLifetimeLDAP() {
      try (DefaultDALContext ctx = DefaultDALContext.getUnpooled()) {

         final DALObjectStore store = LocalLDAPObjectStoreFactories.COMMON_CONFIG
                  .createObjectStore(ctx, AttrDefn.asList(GlobalSettingsEntityDefinition.API_SESSION_TIMEOUT_MINUTES));

         // The timeout is stored in minutes. For example, 30 minutes becomes 30 * 60 * 1000 =
         // 1800000 ms.
         DALObjectStore.DALPartialObject po = store.get(null);
         // Convert it to milliseconds
         return po.get(GlobalSettingsEntityDefinition.API_SESSION_TIMEOUT_MINUTES) * 60 * 1000;
      }
   }

   /**
    * Returns the lifetime of sessions in ms.
    *
    * @return the lifetime of sessions in ms.
    */
   public synchronized long getSessionLifetime() {
      // A frequency of zero or less turns refresh off, so the lifetime read at construction is
      // kept.
      if (sessionLifetimeUpdateFrequencyMs > 0L) {
         long currentTimeMs = TimeUtil.getElapsedTimeMillis();
         // LDAP is re-read only after strictly more than the frequency has elapsed since the last
         // read.
         if (currentTimeMs - lastUpdateTimeMs > sessionLifetimeUpdateFrequencyMs) {
            sessionLifetimeMs = getSessionLifetimeLDAP();
            lastUpdateTimeMs = currentTimeMs;
         }
      }
      return sessionLifetimeMs;
   }

   /**
    * Ignores requests to set the session lifetime; the lifetime is read from LDAP.
    * @param sessionLifetimeMs the lifetime of sessions in ms.
    */
   public synchronized void setSessionLifetime(long sessionLifetimeMs) {
      // This is a no-op, so the lifetime always comes from LDAP.
      log.trace("Ignoring request to set session lifetime to " + sessionLifetimeMs);
   }
}
