package com.vmware.vdi.vlsi.invocation;

import com.vmware.vdi.commonutils.TimeUtil;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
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

/**
 * It is used to service MOB requests. Requests are rejected unless the MOB
 * is enabled, and sessions that were sent an auth challenge are tracked.
 *
 */
public class ViewAPIMobServlet extends BlockingMobServlet {
   private static final long serialVersionUID = 1L;

   private static final AttrDefn<Boolean> MOB_ENABLED = new AttrDefn<Boolean>("$mobEnabled", "pae-mobEnabled",
            LDAPAttrTransform.BOOLEAN, true);
   /**
    * This set is static, so it is shared by all servlet instances. It is a concurrent set because
    * request threads add and check session ids while session closes remove them.
    */
   private static final Set<String> authRequestedSessions = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

   private static final long UPDATE_FREQ_MS = 1000 * 60 * 5; // Time to update mobEnabled in ms, set to 5 mins

   private long lastUpdateTimeMs = TimeUtil.getElapsedTimeMillis();
   /**
    * Field initializers read the flag from LDAP once when the servlet is constructed.
    */
   private boolean mobEnabled = isMOBEnabledLDAP();

   private boolean isMOBEnabledLDAP() {

      try (DefaultDALContext ctx = DefaultDALContext.get()) {
         final DALObjectStore store = LocalLDAPObjectStoreFactories.COMMON_CONFIG
                  .createObjectStore(ctx, AttrDefn.asList(MOB_ENABLED));

         return store.get(null).get(MOB_ENABLED).booleanValue();
      }
   }

   /**
    * The LDAP flag is cached and only re-read once more than UPDATE_FREQ_MS (5 min = 300000 ms)
    * has elapsed since the last read. A change in LDAP can therefore take up to about 5 minutes to
    * apply. The method is synchronized so the timestamp and flag are updated together.
    */
   private synchronized boolean isMOBEnabled() {
      long currentTimeMs = TimeUtil.getElapsedTimeMillis();
      if (currentTimeMs - lastUpdateTimeMs > UPDATE_FREQ_MS) {
         mobEnabled = isMOBEnabledLDAP();
         lastUpdateTimeMs = currentTimeMs;
      }
      return mobEnabled;
   }
   @Override
   protected void doGetOrPost(HttpServletRequest request, HttpServletResponse response) throws
            ServletException, IOException {

      // This check runs before the base servlet handles anything, so a disabled MOB answers 403
      // without processing the request.
      if (!isMOBEnabled()) {
         response.sendError(HttpServletResponse.SC_FORBIDDEN);
         return;
      }
      super.doGetOrPost(request, response);
   }

   /**
    * Completes the request for the auth challenge scenario
    */
   @Override
   protected void completeRequest(HttpServletRequest servletRequest,
                                  HttpServletResponse servletResponse,
                                  Response response) throws IOException, ServletException {
      // The cookie is recorded before the base class completes the response. isAuthRequested later
      // matches it against the session id.
      if (response.isAuthChallenge()) {
         // Add the session cookie to the list of sessions that requested auth
         authRequestedSessions.add(response.getSessionCookie());
      }
      super.completeRequest(servletRequest, servletResponse, response);
   }

   /**
    * Returns true only for session ids recorded in completeRequest and not yet removed by
    * closeSession.
    */
   public static boolean isAuthRequested(Authenticator.Future authFuture) {
      // Return true if the session of the authenticator future was sent an auth challenge
      return authRequestedSessions.contains(authFuture.getSession().getId());
   }

   public static void closeSession(String sessionId) {
      // Remove the session cookie from the list of sessions that requested auth
      authRequestedSessions.remove(sessionId);
   }
}
