/*
 * Serves the managed object browser only while a boolean LDAP common-config setting allows it, and
 * answers 403 otherwise. The setting is read at construction and re-read during a request once
 * more than five minutes of elapsed time have passed, so a change takes effect with up to that
 * delay. The servlet also records, in a static concurrent set, the session cookie of each response
 * that is an authentication challenge. isAuthRequested checks a future's session id against that
 * set, and closeSession removes an id when an API session closes.
 */
package com.solbevo.vdi.vlsi.invocation;

import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DefaultDALContext;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vim.vmomi.server.mob.Authenticator;
import com.vmware.vim.vmomi.server.mob.Response;
import com.vmware.vim.vmomi.server.mob.impl.BlockingMobServlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ViewAPIMobServlet extends BlockingMobServlet{
   private static final long serialVersionUID = 1L;

   private static final AttrDefn<Boolean> MOB_ENABLED =
   new AttrDefn<>("$mobEnabled", "pae-mobEnabled", LDAPAttrTransform.BOOLEAN, Boolean.TRUE);


   /**
    * Static and concurrent because request threads add to it while session closing removes from
    * it, across all servlet instances.
    */
   private static final Set<String> authRequestedSessions = Collections.newSetFromMap(
         new ConcurrentHashMap<String, Boolean>());

   private long lastUpdateTimeMs;
   private boolean mobEnabled;

   private static final long UPDATE_FREQ_MS = 5 * 60 * 1000;

   public ViewAPIMobServlet() {
      lastUpdateTimeMs = TimeUtil.getElapsedTimeMillis();
      mobEnabled = isMOBEnabledLDAP();
   }

   private boolean isMOBEnabledLDAP() {
      try (DefaultDALContext ctx = DefaultDALContext.get()) {
         final DALObjectStore store = LocalLDAPObjectStoreFactories.COMMON_CONFIG
               .createObjectStore(ctx, AttrDefn.asList(MOB_ENABLED));
         return store.get(null).get(MOB_ENABLED);
      }
   }

   /**
    * Synchronized so concurrent requests cannot both refresh the value or read the time and flag
    * out of step.
    */
   private synchronized boolean isMOBEnabled() {
      final long currentTimeMs = TimeUtil.getElapsedTimeMillis();
      // For example, with the last read at 0 ms, a request at 300001 ms triggers a fresh LDAP
      // read, while one at 300000 ms reuses the cached flag.
      if (currentTimeMs - lastUpdateTimeMs > UPDATE_FREQ_MS) {
         mobEnabled = isMOBEnabledLDAP();
         lastUpdateTimeMs = currentTimeMs;
      }
      return mobEnabled;
   }

   @Override
   protected void doGetOrPost(final HttpServletRequest webRequest,
         final HttpServletResponse webResponse)
         throws ServletException, IOException {
      // if MOB is disabled just send a 403 response.
      if (!isMOBEnabled()) {
         webResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
         return;
      }
      super.doGetOrPost(webRequest, webResponse);
   }

   @Override
   protected void completeRequest(final HttpServletRequest servletRequest,
         final HttpServletResponse servletResponse, final Response response)
         throws IOException, ServletException {
      // If the response is an auth challenge, make a note of the session ID.
      if (response.isAuthChallenge()) {
         // Keyed by the cookie value so that isAuthRequested can later match it against a session
         // id.
         authRequestedSessions.add(response.getSessionCookie());
      }
      super.completeRequest(servletRequest, servletResponse, response);
   }

   
   public static boolean isAuthRequested(final Authenticator.Future authFuture) {
      return authRequestedSessions.contains(authFuture.getSession().getId());
   }


   public static void closeSession(final String sessionId) {
      authRequestedSessions.remove(sessionId);
   }
}
