/*
 * Supplies the API session manager, whose session lifetime comes from the API session timeout
 * setting in LDAP common config, given in minutes. The value is read at construction. When the
 * refresh interval is positive, getSessionLifetime re-reads it once more than that interval of
 * elapsed time has passed. setSessionLifetime ignores callers, so LDAP stays the only source of
 * the value. Sessions created here remove their id from ViewAPIMobServlet's auth-challenge set
 * when they close.
 */
package com.solbevo.vdi.vlsi.invocation;

import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DefaultDALContext;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.server.infrastructure.GlobalSettingsEntityDefinition;
import com.vmware.vim.vmomi.server.session.impl.SessionImpl;
import com.vmware.vim.vmomi.server.session.impl.SessionManagerImpl;

public class ViewAPISessionManagerImpl extends SessionManagerImpl {
   private static final Logger log = Logger.getLogger(ViewAPISessionManagerImpl.class);
  
   private final long sessionLifetimeUpdateFrequencyMs;
   private long sessionLifetimeMs;
   private long lastUpdateTimeMs;
      
   public ViewAPISessionManagerImpl() {
      // Default refresh interval of 300000 ms, which is five minutes.
      this(300000L);
   }

   
   /**
    * An interval of zero or less disables refreshing and keeps the value read here.
    */
   protected ViewAPISessionManagerImpl(final long sessionLifetimeUpdateFrequency) {
      sessionLifetimeMs = getSessionLifetimeLDAP();
      lastUpdateTimeMs = TimeUtil.getElapsedTimeMillis();
      sessionLifetimeUpdateFrequencyMs = sessionLifetimeUpdateFrequency;
   }

   
   protected SessionImpl getNewSession(final String sessionId) {
      return new ViewAPISessionImpl(this, sessionId);
   }
   
   public class ViewAPISessionImpl extends SessionImpl {
      public ViewAPISessionImpl(final SessionManagerImpl sessionManager, final String sessionId) {
         super(sessionManager, sessionId);
      }
      
      @Override
      public void closeSession() {
         // Clears the MOB auth-challenge entry before the base close runs.
         ViewAPIMobServlet.closeSession(getId());
         super.closeSession();
      }
   }

   private long getSessionLifetimeLDAP() {
      // get the time allowed in minutes, convert to milliseconds
      try (DefaultDALContext ctx = DefaultDALContext.getUnpooled()) {
         final DALObjectStore store = LocalLDAPObjectStoreFactories.COMMON_CONFIG
               .createObjectStore(ctx, AttrDefn.asList(GlobalSettingsEntityDefinition.API_SESSION_TIMEOUT_MINUTES));
         final DALObjectStore.DALPartialObject po = store.get(null);
         // For example, a setting of 30 minutes gives 30 * 60 * 1000 = 1800000 ms.
         return ((Integer) po.get(GlobalSettingsEntityDefinition.API_SESSION_TIMEOUT_MINUTES)).intValue()
               * 60 * 1000;
      }
   }

   public synchronized long getSessionLifetime() {

      if (sessionLifetimeUpdateFrequencyMs > 0) {
         final long currentTimeMs = TimeUtil.getElapsedTimeMillis();
         // Same elapsed-time check as the MOB servlet: with the default interval, a call more than
         // 300000 ms after the last read triggers a fresh LDAP read.
         if (currentTimeMs - lastUpdateTimeMs > sessionLifetimeUpdateFrequencyMs) {
            sessionLifetimeMs = getSessionLifetimeLDAP();
            lastUpdateTimeMs = currentTimeMs;
         }
      }

      return sessionLifetimeMs;

   }

   public synchronized void setSessionLifetime(final long sessionLifetimeMs) {
      // Only logged at trace level; the lifetime stays whatever LDAP supplies.
      log.trace("Ignoring request to set session lifetime to " + sessionLifetimeMs);
   }
}
